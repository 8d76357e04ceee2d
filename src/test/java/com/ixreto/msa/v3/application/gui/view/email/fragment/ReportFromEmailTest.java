/*
 * Opens the newest message of the inbox through HeldMailTest's drawer and list helpers, then
 * drives the reporting paths of the detail screen. These are the one-button report item, the spam
 * report from the "more" popup, and blocking the sender from the sender-name dialog. Report
 * results are read from toasts through HeldMailTest.act. Blocking is confirmed by polling the
 * blocked sender list from the server.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailDetailActivity;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.trustedsender.task.RetrieveManagedSenderListTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Reporting an opened inbox e-mail and blocking its sender. */
@RunWith(RobolectricTestRunner.class)
public class ReportFromEmailTest {

    @After
    public void close() {
        // Destroys the activities started here through the static list in HeldMailTest.
        new HeldMailTest().close();
    }

    /** Anna's inbox from the drawer; opens the row with the given subject in the detail screen. */
    static EmailFullViewFragment open(String subject) {
        // drawer is used instead of queue, because queue expects a held list in the master pane.
        MainActivity main = HeldMailTest.drawer("anna@example.com", "Anna#2026", R.id.nav_inbox);
        SignIn.waitFor(() -> HeldMailTest.list(main) instanceof OnlineInboxEmailListFragment
                && ((OnlineInboxEmailListFragment) HeldMailTest.list(main)).getItemCount() > 0);
        OnlineInboxEmailListFragment list = (OnlineInboxEmailListFragment) HeldMailTest.list(main);
        list.onItemClicked(null, 0); // newest first
        // The list asks the main activity to start the detail activity, so the intent is taken
        // from main.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built through started, so close destroys it.
        EmailDetailActivity detail = HeldMailTest.started(Robolectric.buildActivity(EmailDetailActivity.class, intent));
        SignIn.waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.email_detail_container) != null);
        EmailFullViewFragment fragment = (EmailFullViewFragment) detail.getSupportFragmentManager().findFragmentById(R.id.email_detail_container);
        // The fragment's view exists only after it is attached, so the text check below waits for
        // it.
        SignIn.waitFor(() -> fragment.getView() != null);
        // The joined detail text must begin with the subject and a bar, which confirms that row 0
        // is the intended message.
        assertTrue(BouncedRejectedTest.text(fragment.getView()).startsWith(subject + "|"));
        return fragment;
    }

    @Test
    public void messageIsReportedWithTheOneButtonAndAsSpam() throws Exception {
        EmailFullViewFragment detail = open("Quarterly plan");
        // the stub's users have the one-button experience: the report item stands in the toolbar
        Toolbar bar = detail.getActivity().findViewById(R.id.email_detail_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.action_report_one_button).isVisible());
        // Popup item 0: the one-button item reports without a further choice.
        assertEquals("The message was reported.", HeldMailTest.act(detail, R.id.action_report_one_button, 0));
        // without it, "more" offers the spam report
        assertEquals("Message reported as spam", HeldMailTest.act(detail, R.id.action_options, R.id.msa_id_email_details_more_block));
    }

    @Test
    public void senderIsBlockedFromTheOpenedEmail() {
        EmailFullViewFragment detail = open("Quarterly plan");
        // Clicking the sender name opens a list dialog of the sender actions.
        detail.getView().findViewById(R.id.uem_email_details_sender_name).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Block sender
        // The confirmation replaces the list as the latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Block all mail from lee@partner.example?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled rather than read once, so that a block request still in progress is waited for
        // before the blocked list is checked.
        SignIn.waitFor(() -> new Gson().toJson(SignIn.run(new RetrieveManagedSenderListTask(detail.getActivity(), EManagedSenderType.EBLOCKED), "senders")[1])
                .contains("lee@partner.example"));
    }
}
