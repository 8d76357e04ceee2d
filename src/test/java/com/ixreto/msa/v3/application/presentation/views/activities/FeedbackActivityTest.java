/*
 * Robolectric tests for FeedbackActivity. One test fills in the subject and body fields and clicks
 * the send menu item. It then pumps the main looper until the activity finishes, and reads the
 * sent-items listing back through LogTransferClient to find an entry whose subject is built from
 * the typed subject. The other test checks that the send item's enabled state follows the subject
 * text.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.logtransfer.LogTransferClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Feedback typed on the feedback screen arrives at the server as a message sent by the user; send needs a subject. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackIsSentAsAMessage() throws Exception {
        // The signed-in account is kept so that, once sending is done, the same account can read
        // its sent items.
        MailAccount account = (MailAccount) SignIn.as("anna@example.com", "Anna#2026");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Idling the main looper runs work that setup posted, so the views exist and are wired
        // before any text is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.uem_feedback_subject)).setText("Swipe to archive");
        ((EditText) activity.findViewById(R.id.uem_feedback_body)).setText("Please add it.");
        // The click must be handled, which makes clickMenuItem return true; otherwise the send
        // never starts.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_send_feedback));
        // Sending does not finish within the click, so the test sleeps 50 ms and drains the main
        // looper in turn until the activity finishes or 60 s pass. If the deadline is hit, the
        // next assertion fails.
        for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // The toast is only checked after finishing, because the success toast is shown as part of
        // completing the send.
        assertEquals(activity.getString(R.string.msa_message_sent_notification), ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        assertTrue(new LogTransferClient(account).downloadFile("/mail/anna@example.com/sent-items", sent, activity, null));
        // (?s) lets .* cross line breaks in the downloaded text. The quoted value must start with
        // the subject and " - ", carry no quote inside, and end with the user's address and " Via
        // Android".
        assertTrue(sent.toString("UTF-8").matches("(?s).*\"Swipe to archive - [^\"]*anna@example.com Via Android\".*"));
    }

    @Test
    public void sendIsEnabledOnlyWithASubject() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The send item is looked up in the toolbar's own menu, where the activity keeps it.
        MenuItem send = ((Toolbar) activity.findViewById(R.id.feedback_toolbar)).getMenu().findItem(R.id.action_send_feedback);
        EditText subject = activity.findViewById(R.id.uem_feedback_subject);
        assertFalse(send.isEnabled());
        // Whitespace alone does not count as a subject: two spaces still leave send disabled.
        subject.setText("  ");
        assertFalse(send.isEnabled());
        // The enabled state changes as soon as the text is set, with no looper idle needed.
        subject.setText("Idea");
        assertTrue(send.isEnabled());
    }
}
