package com.ixreto.msa.v3.application.presentation.views.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.api.service.MessageApi.MailboxType;
import com.ixreto.auth.AuthManager;
import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.msa.v3.application.gui.view.email.composer.recipient.RecipientChip;
import com.ixreto.msa.v3.application.presentation.MailDetailTest;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.PendingMessageDetail;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.sdk.core.auth.operations.MailOperations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Compose and send from the intents MainActivity and EmailFullViewFragment build. */
@RunWith(RobolectricTestRunner.class)
public class EmailComposerActivityV2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Two recipients and a picked file reach the sent items and a recipient's inbox. */
    @Test
    public void sendsNewMessageWithAttachmentToTwoRecipients() throws Exception {
        EmailComposerActivityV2 composer = compose(signIn());
        type(composer, R.id.recipient_to_IL, "ben@example.com ");
        type(composer, R.id.recipient_to_IL, "dave@example.com ");
        ((EditText) composer.findViewById(R.id.composer_subject_ET)).setText("Figures 36");
        byte[] bytes = {1, 2, 3, 4, 5};
        File file = new File(composer.getCacheDir(), "figures.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        composer.onItemSelected(new RoboMenuItem(R.id.msa_id_composer_attach_choose));
        Intent picker = shadowOf(composer).getNextStartedActivityForResult().intent;
        shadowOf(composer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
        send(composer, "<p>See attached</p>");

        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Figures 36", latest(MailboxType.EOnlineSentItem).getSubject());
        SignIn.as("ben@example.com", "Ben#2026", "123456");
        // Another test of this class may have sent Ben a message in the same second: pick this one by subject.
        MessageDetailResponse received = detail(summaries(MailboxType.EOnlineInbox).stream()
                .filter(s -> "Figures 36".equals(s.getSubject())).findFirst().get().getId());
        assertEquals("Figures 36", received.getSubject());
        AttachmentResponse attachment = received.getAttachments().get(0);
        assertEquals("figures.bin", attachment.getFileName());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        assertEquals(0, mail().downloadAttachment(app, AuthRegistry.getInstance().getAccount(), attachment.getDownloadUri(), content, null));
        assertArrayEquals(bytes, content.toByteArray());
    }

    /** A photo that the camera app cancels attaches nothing. */
    @Test
    public void cancelledPhotoAttachesNothing() {
        EmailComposerActivityV2 composer = compose(signIn());
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        composer.onItemSelected(new RoboMenuItem(R.id.msa_id_composer_attach_take_photo));
        Intent camera = shadowOf(composer).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(composer).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(0, ((ViewGroup) composer.findViewById(R.id.attachments_view)).getChildCount());
    }

    /** Turning the device recreates the composer, which then closes as every recreated screen does. */
    @Test
    public void rotatedComposerCloses() {
        MainActivity main = signIn();
        main.findViewById(R.id.main_composer_fab).performClick();
        ActivityController<EmailComposerActivityV2> screen = Robolectric.buildActivity(EmailComposerActivityV2.class, shadowOf(main).getNextStartedActivity());
        started(screen);
        screen.recreate();
        assertTrue(screen.get().isFinishing());
    }

    /** The opened message's Reply item, then Reply all: the sender and the other recipients, no user, the quoted body. */
    @Test
    public void replyAllFillsRecipientsAndQuotedBody() throws Exception {
        Activity detail = MailDetailTest.open(inbox(signIn()), 0);
        EmailComposerActivityV2 composer = open(replyPopup(detail, "Reply all"));
        assertEquals("[lee@partner.example]", chips(composer, R.id.recipient_to_IL).toString());
        assertEquals("[dave@example.com]", chips(composer, R.id.recipient_cc_IL).toString());
        assertEquals("Re: Quarterly plan", ((EditText) composer.findViewById(R.id.composer_subject_ET)).getText().toString());
        SignIn.waitFor(() -> {
            idle();
            return shadowOf(web(composer)).getLastLoadedUrl().startsWith("javascript:setHTMLBody");
        });
        String body = android.net.Uri.decode(shadowOf(web(composer)).getLastLoadedUrl());
        assertTrue(body, body.contains("Quarterly plan") && body.contains("lee@partner.example"));
        send(composer, "<p>Agreed</p>");
        assertEquals("Re: Quarterly plan", latest(MailboxType.EOnlineSentItem).getSubject());
    }

    /**
     * Reply, then Forward as attachment: the .eml the detail screen downloads goes out as the
     * forward's attachment and reaches its recipient; afterwards another message's popup still opens (the
     * stub's users have the one-button experience, which hides "more": its Reply popup stands in).
     */
    @Test
    public void forwardsMessageAsEmlAttachment() throws Exception {
        MainActivity main = inbox(signIn());
        Activity detail = MailDetailTest.open(main, 0);
        EmailComposerActivityV2 composer = open(replyPopup(detail, "Forward as attachment"));
        type(composer, R.id.recipient_to_IL, "dave@example.com ");
        send(composer, "<p>FYI</p>");

        MessageDetailResponse sent = detail(latest(MailboxType.EOnlineSentItem).getId());
        assertEquals("FW: Quarterly plan", sent.getSubject());
        assertEquals("Quarterly plan.eml", sent.getAttachments().get(0).getFileName());
        new MailDetailTest().close(); // back to the list
        Activity other = MailDetailTest.open(main, 1);
        tapReply(other);
        SignIn.as("dave@example.com", "Dave#2026", "123456");
        MessageDetailResponse received = detail(summaries(MailboxType.EOnlineInbox).stream()
                .filter(s -> "FW: Quarterly plan".equals(s.getSubject())).findFirst().get().getId());
        assertEquals("Quarterly plan.eml", received.getAttachments().get(0).getFileName());
    }

    /**
     * Send secure lists the policies of the sign-in's sync and refuses a Bcc; the
     * sent message's dashboard extends its expiry (a date past the maximum is capped), then recalls it.
     */
    @Test
    public void secureMessageRefusesBccThenIsRecalledAndExtended() throws Exception {
        MainActivity main = signIn();
        EmailComposerActivityV2 composer = compose(main);
        shadowOf(composer).clickMenuItem(R.id.action_policies);
        composer.findViewById(R.id.send_secure_policy).performClick();
        AlertDialog policies = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(policies.getListView().getAdapter().getItem(1)).startsWith("Confidential\n"));
        shadowOf(policies).clickOnItem(1);
        idle();
        type(composer, R.id.recipient_to_IL, "ben@example.com ");
        type(composer, R.id.recipient_bcc_IL, "dave@example.com ");
        ((EditText) composer.findViewById(R.id.composer_subject_ET)).setText("Secret 40");
        send(composer, "<p>Secret</p>");
        assertEquals(app.getString(R.string.error_secure_messaging_description), dialogMessage());
        assertEquals(false, composer.isFinishing());

        ShadowDialog.getLatestDialog().dismiss();
        android.view.ViewGroup bcc = composer.findViewById(R.id.recipient_bcc_IL).findViewById(R.id.recipient_group_FL);
        ((RecipientChip) bcc.getChildAt(0)).performCloseIconClick();
        send(composer, "<p>Secret</p>");
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        // Sent items list it with the lock; its row opens the detail screen with the secure dashboard
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_sent));
        SignIn.waitFor(() -> rows(main).getChildCount() > 0 && "Secret 40".contentEquals(((TextView) rows(main).getChildAt(0).findViewById(R.id.emailAdapterSubjectTV)).getText()));
        RecyclerView rows = rows(main);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.emailAdapterSecurelockIV).getVisibility());
        Activity detail = MailDetailTest.open(main, 0);
        assertEquals(SentItemEmailDetailActivity.class, detail.getClass());
        SignIn.waitFor(() -> detail.findViewById(R.id.secure_message_sent_dashboard_container) != null
                && detail.findViewById(R.id.secure_message_sent_dashboard_container).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.more_secure_message).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.secure_message_sent_action_container).getVisibility());
        String id = latest(MailboxType.EOnlineSentItem).getId();
        String max = detail(id).getAllowedActions().getMaxExpiryDate();

        // Extend: the picker's day after the maximum; the app sends the maximum instead
        View extend = detail.findViewById(R.id.extend_expiry_sent_dashboard);
        assertTrue(extend.isEnabled());
        extend.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar after = Calendar.getInstance();
        after.setTime(DateUtils.parseIsoWithOffset(max));
        after.add(Calendar.DAY_OF_MONTH, 1);
        picker.getDatePicker().updateDate(after.get(Calendar.YEAR), after.get(Calendar.MONTH), after.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String capped = DateUtils.formatIsoUtc(DateUtils.parseIsoWithOffset(max));
        String shown = DateUtils.formatRelativeString(detail, capped, DateUtils.DateDisplayMode.EAsRegularDate, false);
        SignIn.waitFor(() -> SignIn.find(detail.findViewById(R.id.secure_message_sent_table), shown) != null);
        assertEquals(false, extend.isEnabled()); // the maximum is reached
        MessageDetailResponse extended = detail(id);
        assertEquals(capped, extended.getUserStatus().getExpiryDate());
        assertEquals(false, extended.getAllowedActions().isCanExtend());

        // Recall, confirmed in the app's dialog
        View recall = detail.findViewById(R.id.recall_message_sent_dashboard);
        assertTrue(recall.isEnabled());
        recall.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = detail.findViewById(R.id.secure_message_status);
        SignIn.waitFor(() -> app.getString(R.string.secure_message_status_recalled).contentEquals(status.getText()));
        MessageDetailResponse recalled = detail(id);
        assertTrue(recalled.getUserStatus().isRecalled());
        assertEquals(capped, recalled.getUserStatus().getExpiryDate());
    }

    /** A mailto link fills To, Cc, Bcc and the subject. */
    @Test
    public void mailtoLinkFillsTheComposer() throws Exception {
        signIn();
        MessageDetailResponse link = new MessageDetailResponse();
        link.setTo(new ArrayList<>(Collections.singletonList(new AddressResponse("ben@example.com", null))));
        link.setSubject("Hello");
        EmailComposerActivityV2 composer = open(reply(link, "mail_to", null));
        assertEquals("[ben@example.com]", chips(composer, R.id.recipient_to_IL).toString());
        assertEquals("Hello", ((EditText) composer.findViewById(R.id.composer_subject_ET)).getText().toString());
    }

    /** Replying plainly to a secure message warns first; confirming sends it. */
    @Test
    public void nonSecureReplyToSecureMessageWarnsFirst() throws Exception {
        signIn();
        MessageDetailResponse secure = detail("m1");
        secure.setCcm(true);
        EmailComposerActivityV2 composer = open(reply(secure, "reply", null));
        assertEquals("[ben@example.com]", chips(composer, R.id.recipient_to_IL).toString());
        send(composer, "<p>Thanks</p>");
        assertEquals(app.getString(R.string.uem_composer_reply_non_secure_to_secure_message_notification_body), dialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.waitFor(composer::isFinishing);
        assertEquals("Re: Team meeting", latest(MailboxType.EOnlineSentItem).getSubject());
    }

    // ------------------------------------------------------------------ helpers

    /** The signed-in registry (profile, settings) is the app's singleton: later test classes start without it. */
    @After
    public void signOut() {
        screens.forEach(ActivityController::destroy);
        new MailDetailTest().close(); // the detail screen a row opened
        AuthRegistry.getInstance().reset();
    }

    private <T extends Activity> T started(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /**
     * Anna signs in and MainActivity starts over the bound AccountService; the first bind after a
     * sign-in (no last sync) syncs the account (delegates, policies, contacts...), waited for to its end.
     */
    private MainActivity signIn() {
        SignIn.as("anna@example.com", "Anna#2026");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AccountService.class), SignIn.service.getBinder());
        MainActivity main = started(Robolectric.buildActivity(MainActivity.class));
        // the sync (isRegistrationInProgress) may end before a first look: its register-device step stamps the sync time
        SignIn.waitFor(() -> ((MailAccount) AuthRegistry.getInstance().getAccount()).getLastSync() != 0 && !MainActivity.isRegistrationInProgress());
        // the main screen asks for the passcode that SignIn (no setup screens) did not set
        SignIn.keys("123456");
        SignIn.keys("123456");
        return main;
    }

    private static RecyclerView rows(MainActivity main) {
        return main.findViewById(R.id.inboxSwipeRV);
    }

    /** The main screen once its inbox rows are shown. */
    private static MainActivity inbox(MainActivity main) {
        SignIn.waitFor(() -> rows(main) != null && rows(main).getChildCount() >= 2);
        return main;
    }

    /**
     * Taps the opened message's Reply item and, in the popup it shows, the entry with this title;
     * returns the composer intent the detail screen starts.
     */
    private static Intent replyPopup(Activity detail, String entry) throws InterruptedException {
        android.widget.PopupWindow popup = tapReply(detail);
        android.widget.ListView list = MailDetailTest.find(popup.getContentView(), android.widget.ListView.class);
        Thread.sleep(450); // the popup ignores taps in its first 400 ms
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.contentEquals(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        Intent[] started = new Intent[1];
        SignIn.waitFor(() -> {
            idle();
            started[0] = shadowOf(detail).getNextStartedActivity(); // the latest one started
            return started[0] != null && EmailComposerActivityV2.class.getName().equals(started[0].getComponent().getClassName());
        });
        return started[0];
    }

    /** Taps the opened message's Reply item once the app enables it; returns the popup it shows. */
    private static android.widget.PopupWindow tapReply(Activity detail) {
        SignIn.waitFor(() -> detail.findViewById(R.id.action_reply) != null && detail.findViewById(R.id.action_reply).isEnabled());
        detail.findViewById(R.id.action_reply).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** The main screen's compose button starts the composer. */
    private EmailComposerActivityV2 compose(MainActivity main) {
        main.findViewById(R.id.main_composer_fab).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** The bundle EmailFullViewFragment.composeFromMessage/composeMailTo puts in the intent. */
    private static Bundle reply(MessageDetailResponse message, String type, String emlPath) {
        PendingMessageDetail.setMessageDetail(message);
        Bundle bundle = new Bundle();
        bundle.putString("messageType", type);
        bundle.putString("eml_path", emlPath);
        bundle.putString("composerToolbarTitle", type);
        return bundle;
    }

    /** Opens the composer as EmailFullViewFragment does. */
    private EmailComposerActivityV2 open(Bundle bundle) {
        return open(new Intent(app, EmailComposerActivityV2.class).putExtra("emailDetailBundleData", bundle));
    }

    /** Starts the composer of the intent; the host's WebView reports the editor page loaded. */
    private EmailComposerActivityV2 open(Intent intent) {
        EmailComposerActivityV2 composer = started(Robolectric.buildActivity(EmailComposerActivityV2.class, intent));
        WebView web = web(composer);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
        return composer;
    }

    private static WebView web(Activity composer) {
        return composer.findViewById(R.id.body_WV);
    }

    private static void type(Activity composer, int group, String text) {
        ((EditText) composer.findViewById(group).findViewById(R.id.recipient_input)).setText(text);
    }

    private static List<Object> chips(Activity composer, int group) {
        List<Object> out = new ArrayList<>();
        android.view.ViewGroup chips = composer.findViewById(group).findViewById(R.id.recipient_group_FL);
        for (int i = 0; i < chips.getChildCount() - 1; i++) {
            out.add(((RecipientChip) chips.getChildAt(i)).getContact().getEmail());
        }
        return out;
    }

    /** Taps send; the editor page answers the body request through its alert, as the WebView does. */
    private static void send(EmailComposerActivityV2 composer, String html) {
        ShadowDialog.reset(); // waits for a dialog of this send
        shadowOf(composer).clickMenuItem(R.id.action_send);
        idle();
        WebView web = web(composer);
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), html, new JsResult(r -> { }));
        long end = System.currentTimeMillis() + 15000;
        while (!composer.isFinishing() && ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            idle();
        }
    }

    private static String dialogMessage() {
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.os.SystemClock.sleep(50);
        }
    }

    private static MailOperations mail() {
        return AuthManager.getInstance().getSession().newStore().getMailOperations();
    }

    private EmailSummaryResponse latest(MailboxType box) {
        return summaries(box).get(0);
    }

    private List<EmailSummaryResponse> summaries(MailboxType box) {
        List<EmailSummaryResponse> list = new ArrayList<>();
        Pair<com.ixreto.android.uem2.model.account.Entity, com.ixreto.auth.CredentialSession> account = new Pair<>(null, AuthRegistry.getInstance().getAccount());
        assertEquals(0, mail().fetchEmailSummaries(app, account, box, new String[1], 0, list, null));
        return list;
    }

    private MessageDetailResponse detail(String id) {
        List<FetchMessageBatchResponse> batch = new ArrayList<>();
        assertEquals(0, mail().fetchMessageBatch(app, AuthRegistry.getInstance().getAccount(), Collections.singletonList(id), batch, null));
        return batch.get(0).getMessage();
    }
}
