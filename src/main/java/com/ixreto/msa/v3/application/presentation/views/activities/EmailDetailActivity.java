/*
 * Shows one email at a time from a list of message batch responses inside a replaceable full-view
 * fragment, lets the user step backward and forward through that list, and returns the current
 * position to the caller on exit. The list and starting index come from the static
 * BatchResultHolder in onCreate. Each step writes the new index and list back to the holder and
 * registers again as its listener, so a later onResultReady can swap in a newer list.
 * refreshMenuState computes the report-spam flag and invalidates the menu, and
 * onPrepareOptionsMenu combines that flag with permission checks to style the toolbar items.
 * Subclasses change the layout, ids, fragment type and fragment arguments through the protected
 * hooks.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.account.async.TaskManager;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.application.presentation.extras.BatchResultHolder;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EmailDetailActivity extends ConnectableActivity implements BatchResultHolder.BatchResultListener {
    /**
     * Static, so getCurrentMessageIndex can read it without an instance, and every instance shares
     * it; -1 means no message is selected.
     */
    private static int currentMessageIndex = -1;
    private String messageListTypeEvent;
    protected EmailFullViewFragment emailFullViewFragment;
    /**
     * Replaced only by a non-empty list, either from the holder in onCreate or in onResultReady.
     */
    protected List<FetchMessageBatchResponse> messageList;
    protected String listTitle;

    private boolean isCcmAllowed;
    /**
     * Written only by refreshMenuState and read by onPrepareOptionsMenu for menu item 1.
     */
    boolean showReportSpam;
    protected boolean isOneButtonExperience;


    public static int getCurrentMessageIndex() {
        return currentMessageIndex;
    }

    /**
     * Hook called on first creation and on every successful step, so a subclass can supply its own
     * fragment type.
     */
    protected EmailFullViewFragment createFullViewFragment() {
        return new EmailFullViewFragment();
    }

    protected int getLayoutResId() {
        return R.layout.activity_email_detail;
    }

    protected int getContainerId() {
        return R.id.email_detail_container;
    }

    protected int getToolbarId() {
        return R.id.email_detail_toolbar;
    }

    protected int getMenuResId() {
        return R.menu.activity_emaildetail_toolbar;
    }

    /**
     * Hook called with a null message from onCreate and with the selected message before each
     * step; the default adds nothing to args.
     */
    protected void populateArguments(Bundle args, MessageDetailResponse message) {

    }

    /**
     * Hook run before a fragment is created or replaced.
     */
    protected void beforeMessageChange() {

    }

    /**
     * The 1212 result is set only while the activity is not already finishing; when it is hosted
     * in a parent activity, the result goes to the parent so the caller still receives it.
     */
    protected void finishWithIntent(Intent intent) {
        if (!isFinishing()) {
            if (getParent() == null) {
                setResult(1212, intent);
            } else {
                getParent().setResult(1212, intent);
            }
        }
        // Calls the superclass back handling, because this class's own onBackPressed would call
        // back into this method; if that throws IllegalStateException, the screen still closes
        // through supportFinishAfterTransition.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            super.supportFinishAfterTransition();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Show previous message in list
     */
    public void showPreviousMessage() {
        // The index moves before the bounds check, so stepping back from 0 leaves it at -1: no
        // fragment is swapped, but the menu is still refreshed.
        currentMessageIndex--;

        Bundle args = new Bundle();

        if (listTitle != null) {
            args.putCharSequence("emailFullViewMessageListTitle", listTitle);
        }
        args.putBoolean("BUNDLE_KEY_IS_CCM_ALLOWED", isCcmAllowed);
        args.putString("emailFullViewMessageListTypeFabricEvent", messageListTypeEvent);

        beforeMessageChange();

        // The listener is removed before the holder is rewritten and is added again only when the
        // index is in range, so an out-of-range step leaves this activity unregistered.
        BatchResultHolder.removeListener(this);

        if (null != messageList && messageList.size() > currentMessageIndex && currentMessageIndex > -1 && !isFinishing()) {
            FetchMessageBatchResponse response = messageList.get(currentMessageIndex);

            // A null entry or null message keeps the old fragment on screen, although the index
            // has already moved.
            if (response != null && response.getMessage() != null) {
                populateArguments(args, response.getMessage());

                // Writes the new position, with the same list, back to the holder.
                BatchResultHolder.setResult(new Pair<>(new Integer(currentMessageIndex), messageList));
                emailFullViewFragment = createFullViewFragment();
                emailFullViewFragment.setArguments(args);

                // replace rather than add, so the container holds only the newly created fragment.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(getContainerId(), emailFullViewFragment)
                        .commit();
            }

            BatchResultHolder.addListener(this);
        }

        refreshMenuState();
    }

    /**
     * Finish screen and return result back
     *
     * @param checkedMessageIds checked mail ids
     */
    public void finishWithSelection(Set<String> checkedMessageIds) {
        // Returns the current index together with the checked ids, copied into an ArrayList for
        // the intent extra.
        int newIndex = currentMessageIndex;
        Intent intent = new Intent();
        intent.putExtra(ResultKeys.selectedMessageIndexKey, newIndex);
        intent.putStringArrayListExtra(ResultKeys.messageIdListKey, new ArrayList<>(checkedMessageIds));
        finishWithIntent(intent);
    }

    /**
     * Show next message in list
     */
    public void showNextMessage() {
        // Mirrors showPreviousMessage. For example, with 3 messages at index 2 the index becomes
        // 3, 3 is not below size 3, so nothing is swapped.
        currentMessageIndex++;

        Bundle args = new Bundle();

        if (listTitle != null) {
            args.putCharSequence("emailFullViewMessageListTitle", listTitle);
        }
        args.putBoolean("BUNDLE_KEY_IS_CCM_ALLOWED", isCcmAllowed);
        args.putString("emailFullViewMessageListTypeFabricEvent", messageListTypeEvent);

        beforeMessageChange();

        BatchResultHolder.removeListener(this);

        if (null != messageList && messageList.size() > currentMessageIndex && currentMessageIndex > -1 && !isFinishing()) {
            FetchMessageBatchResponse response = messageList.get(currentMessageIndex);

            if (response != null && response.getMessage() != null) {
                populateArguments(args, response.getMessage());

                BatchResultHolder.setResult(new Pair<>(new Integer(currentMessageIndex), messageList));
                emailFullViewFragment = createFullViewFragment();
                emailFullViewFragment.setArguments(args);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(getContainerId(), emailFullViewFragment)
                        .commit();
            }
            BatchResultHolder.addListener(this);
        }
        refreshMenuState();
    }

    /**
     * Update options menu item/buttons state
     */
    protected void refreshMenuState() {
        // Reset first so the item turns off when the index is out of range or the entry is null.
        showReportSpam = false;

        if (null != messageList && 0 <= currentMessageIndex && currentMessageIndex < messageList.size()) {
            FetchMessageBatchResponse response = messageList.get(currentMessageIndex);
            if (response != null) {
                boolean reportSpamEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Block.ReportSpam");
                // When CCM is not allowed, the item is shown whatever the permission or sender.
                boolean isOutbox = !isCcmAllowed;
                if (reportSpamEnabled && response.getMessage() != null) {
                    Entity account = AuthRegistry.getInstance().getAccount();
                    if (account != null && account.getKey() != null) {
                        String fromEmail = response.getMessage().getBestFromEmailAddressString();
                        // Hidden for the user's own mail: a key of a@x and a sender of A@X compare
                        // equal ignoring case, giving false.
                        reportSpamEnabled = !account.getKey().equalsIgnoreCase(fromEmail);
                    }
                }

                showReportSpam = isOutbox || reportSpamEnabled;
            }
        }

        // Triggers onPrepareOptionsMenu, which reads showReportSpam.
        invalidateOptionsMenu();
    }

    @Override
    public void onResultReady() {
        // Consumes the pending batch but ignores its index, so currentMessageIndex stays as it is;
        // a null or empty batch keeps the old list.
        Pair<Integer, List<FetchMessageBatchResponse>> newResult = BatchResultHolder.consumeResult();
        if (null != newResult && null != newResult.second && newResult.second.size() > 0) {
            messageList = newResult.second;
            refreshMenuState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 1018, 1008 and 1009 are forwarded to the fragment, and only while it is attached;
        // other codes go straight to super.
        if (1003 != requestCode) {
            if (1018 == requestCode
                    || 1008 == requestCode
                    || 1009 == requestCode) {
                if (null != emailFullViewFragment && emailFullViewFragment.isAdded()) {
                    emailFullViewFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
            // An account deleted in the credential flow sends 1101 with the reload key and skips
            // super; any other result clears the credential error and finishes, then still reaches
            // super.
            if (1214 == resultCode && data != null && data.getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false)) {
                Intent intent = new Intent();
                intent.putExtra(ResultKeys.reloadAppKey, new Bundle());
                setResult(1101, intent);
                finish();
                return;
            }
            clearCredentialError();
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back delivers only the index, without selected ids.
        int newIndex = currentMessageIndex;
        Intent intent = new Intent();
        intent.putExtra(ResultKeys.selectedMessageIndexKey, newIndex);
        finishWithIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before the holder is read, so an index left by an earlier instance is not reused
        // when the holder has no batch.
        currentMessageIndex = -1;
        setContentView(getLayoutResId());
        setSupportActionBar((Toolbar) findViewById(getToolbarId()));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // When state is restored, none of the setup below runs, so these fields keep their
        // defaults and no listener is added.
        if (savedInstanceState == null) {

            beforeMessageChange();

            emailFullViewFragment = createFullViewFragment();

            // get extras
            Bundle args = getIntent().getExtras().getBundle("emailDetailBundleData");

            populateArguments(args, null);

            if (args != null) {
                listTitle = args.getString("emailFullViewMessageListTitle");

                getSupportActionBar().setTitle(listTitle);

                isCcmAllowed = args.getBoolean("BUNDLE_KEY_IS_CCM_ALLOWED", false);
                messageListTypeEvent = args.getString("emailFullViewMessageListTypeFabricEvent");
                emailFullViewFragment.setArguments(args);
            }
            // The class loader must be set before the Messenger parcelable can be unmarshalled;
            // the messenger is then handed to TaskManager.
            getIntent().getExtras().setClassLoader(Messenger.class.getClassLoader());
            serviceMessenger = (Messenger) getIntent().getExtras().getParcelable("service_messenger");
            TaskManager.getInstance().setMessenger(serviceMessenger);

            // consumeResult empties the holder, so the batch is put back after it is read.
            if (BatchResultHolder.hasResult()) {
                Pair<Integer, List<FetchMessageBatchResponse>> batch = BatchResultHolder.consumeResult();
                if (null != batch && null != batch.second && batch.second.size() > 0) {
                    messageList = batch.second;
                    if (null != batch.first) {
                        currentMessageIndex = batch.first;
                    }
                    refreshMenuState();
                    BatchResultHolder.setResult(batch);
                }
            }

            // Add the fragment
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(getContainerId(), emailFullViewFragment)
                    .commit();

            BatchResultHolder.addListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuResId(), menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the holder keeps no reference to a destroyed activity.
        BatchResultHolder.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The Up arrow goes through onBackPressed, so the caller gets the same result as from
        // Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position: 0 compose, 1 report spam, 2 the one-button item.
        // Compose needs the compose permission plus at least one of reply, reply-all or forward.
        if (menu != null && !isFinishing()) {
            // compose button
            boolean isEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose")
                    && (AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Reply") || AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.ReplyAll") || AuthRegistry.getInstance().isAllowed("Gateway.Email.Compose.Forward"));

            MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(0), isEnabled);

            MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(1), showReportSpam);

            isOneButtonExperience = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience");

            // In one-button mode, item 1 is hidden and item 2 is shown. Item 2 is enabled only
            // when a title exists, differs from the sent-items title, and managed senders are
            // allowed.
            if (isOneButtonExperience) {
                MenuItemStyler.applyMenuItemVisibility(getResources(), menu.getItem(1), false);
                MenuItemStyler.applyMenuItemVisibility(getResources(), menu.getItem(2), true);
                MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(2), listTitle != null && !listTitle.equals(getResources().getString(R.string.uem_sent_items_title)) && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
            }
        }

        return true;
    }
}
