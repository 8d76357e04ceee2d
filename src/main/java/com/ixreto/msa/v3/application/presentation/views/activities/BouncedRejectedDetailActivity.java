/*
 * Shows one bounced or rejected message at a time in a fragment and pages through a list handed
 * over by BouncedResultHolder. onCreate shows the message from the launching bundle, then takes
 * any pending list and index from the holder and puts the same pair back. showNextMessage and
 * showPreviousMessage move the static index, publish the new pair, and replace the fragment. Each
 * of them unregisters the listener at the start and registers it again only when the new index is
 * in range.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.msa.v3.application.presentation.extras.BouncedResultHolder;
import com.ixreto.msa.v3.application.presentation.views.fragments.BouncedRejectedDetailFragment;

import java.util.List;

public class BouncedRejectedDetailActivity extends ConnectableActivity implements BouncedResultHolder.BouncedResultListener {

    /**
     * Stays null until onCreate gets a non-empty list from the holder; while it is null, paging
     * shows nothing.
     */
    private List<MessageBouncedRejectedResponse> messageList;
    private String listTitle;
    /**
     * Static, so every instance shares it; -1 means no position. onCreate resets it, and the
     * holder's index can then replace it.
     */
    private static int currentIndex = -1;

    /**
     * The index moves before the bounds check and stays moved. With 3 messages and index 2, it
     * becomes 3, the check fails, no fragment is shown and the listener stays unregistered. A
     * later showPreviousMessage brings it back to 2.
     */
    public void showNextMessage() {
        currentIndex++;
        Bundle emailDetailBundleData = new Bundle();
        if (listTitle != null) {
            emailDetailBundleData.putCharSequence("emailFullViewMessageListTitle", listTitle);
        }
        BouncedResultHolder.removeListener(this);
        if (messageList != null && messageList.size() > currentIndex && currentIndex > -1) {
            // Returning here leaves the index moved and the listener unregistered.
            if (isFinishing()) {
                return;
            }
            MessageBouncedRejectedResponse message = messageList.get(currentIndex);
            if (message != null) {
                // Publishing the new position lets a recreated activity read it back in onCreate
                // and resume at this message.
                BouncedResultHolder.setResult(new Pair<>(new Integer(currentIndex), messageList));

                BouncedRejectedDetailFragment detailFragment = new BouncedRejectedDetailFragment();
                emailDetailBundleData.putParcelable("bouncedRejectedMessage", message);
                detailFragment.setArguments(emailDetailBundleData);
                // Replaces the current detail fragment with one built from a new bundle holding
                // only the title and this message.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.bounced_rejected_container, detailFragment)
                        .commit();
            }
            // Registered again even when the message at the index is null, in which case nothing
            // is shown or published.
            BouncedResultHolder.addListener(this);
        }
    }

    /**
     * Mirrors showNextMessage: from index 0 it moves to -1, the check fails and nothing is shown.
     */
    public void showPreviousMessage() {
        currentIndex--;
        Bundle emailDetailBundleData = new Bundle();
        if (listTitle != null) {
            emailDetailBundleData.putCharSequence("emailFullViewMessageListTitle", listTitle);
        }
        BouncedResultHolder.removeListener(this);
        if (messageList != null && messageList.size() > currentIndex && currentIndex > -1) {
            if (isFinishing()) {
                return;
            }
            MessageBouncedRejectedResponse message = messageList.get(currentIndex);
            if (message != null) {
                BouncedResultHolder.setResult(new Pair<>(new Integer(currentIndex), messageList));

                BouncedRejectedDetailFragment detailFragment = new BouncedRejectedDetailFragment();
                emailDetailBundleData.putParcelable("bouncedRejectedMessage", message);
                detailFragment.setArguments(emailDetailBundleData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.bounced_rejected_container, detailFragment)
                        .commit();
            }
            BouncedResultHolder.addListener(this);
        }
    }

    @Override
    public void onResultReady() {
        //do nothing
    }

    /**
     * The slide animation plays after the default back handling starts closing the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Unregisters before super so the holder drops its reference to this activity.
     */
    @Override
    protected void onDestroy() {
        BouncedResultHolder.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this reset, an index left by an earlier instance would carry over through the
        // static field.
        currentIndex = -1;
        setContentView(R.layout.activity_bounced_rejected_detail);
        Toolbar toolbar = findViewById(R.id.bounced_rejected_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // The launching intent must carry extras; only the nested bundle is checked for null.
            Bundle emailDetailBundleData = getIntent().getExtras().getBundle("emailDetailBundleData");
            if (emailDetailBundleData != null) {
                listTitle = emailDetailBundleData.getString("emailFullViewMessageListTitle");
                getSupportActionBar().setTitle(listTitle);

                TextView emailNavCountTV = findViewById(R.id.uem_email_details_navigation_message_list_title_textview);
                if (emailNavCountTV != null) {
                    emailNavCountTV.setText(listTitle != null ? listTitle : "");
                }

                // The first fragment gets the launching bundle as it is; on recreation the
                // fragment manager restores it, so it is added only on a fresh start.
                Fragment frag = new BouncedRejectedDetailFragment();
                frag.setArguments(emailDetailBundleData);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.bounced_rejected_container, frag)
                        .commit();
            }
        }
        // consumeResult takes the pair out and setResult puts it back, so the holder still has it
        // for a later consumer. A null pair or an empty list leaves messageList null. A null index
        // keeps -1, so the next showNextMessage goes to 0.
        if (BouncedResultHolder.hasResult()) {
            Pair<Integer, List<MessageBouncedRejectedResponse>> bounced = BouncedResultHolder.consumeResult();
            if (bounced != null && bounced.second != null && bounced.second.size() > 0) {
                messageList = bounced.second;
                if (bounced.first != null) {
                    currentIndex = bounced.first;
                }
                BouncedResultHolder.setResult(bounced);
            }
        }
    }
}
