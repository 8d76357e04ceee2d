/*
 * Drives the message detail screens from a live main screen. main() signs the test user in, stores
 * the tour setting and waits until the inbox RecyclerView shows at least three rows. open() taps a
 * row with real touch events and builds whichever activity the tap asked to start, and body()
 * waits for the WebView's HTML and reports the page as finished. Every controller that is built
 * goes into a shared list; the @After method destroys them all, and back() removes a screen from
 * the list early. MailListTest reuses these helpers.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.account.DeliveryReceipt;
import com.ixreto.android.uem2.application.ui.AttachmentView;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailComposerActivityV2;
import com.ixreto.msa.v3.application.presentation.views.activities.SentItemEmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.MessageDeliveryStatusDashboard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The user anna opens messages of her inbox (newest first: Quarterly plan, Team meeting, New
 * logo, ...) and of her sent items from the main screen, as a tap on a row opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class MailDetailTest {
    /**
     * The list is static so that the static helpers, MailListTest's calls included, can register
     * screens. It must be emptied after every test, or a screen would outlive its test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Closes the screens a test opened, as leaving them does (they listen for list results). */
    @After
    public void close() {
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    /** Signs anna in and shows the main screen with its inbox listed. */
    private static MainActivity main() {
        SignIn.as("anna@example.com", "Anna#2026");
        // The setting is stored before the activity is built, so it is already present during
        // MainActivity's start-up.
        SignIn.allSettings().putString("wasTourShown", "wasTourShown");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(controller);
        MainActivity main = controller.get();
        // Tests open positions 0 to 2, hence at least three rows. rows(main) can still be null
        // before the list's layout exists.
        SignIn.waitFor(() -> rows(main) != null && rows(main).getChildCount() >= 3);
        return main;
    }

    private static RecyclerView rows(MainActivity main) {
        return main.findViewById(R.id.inboxSwipeRV);
    }

    /** A finger tap on a view: a touch down and up at its centre, dispatched to the activity as the screen does. */
    static void tap(Activity activity, View view) {
        // getLocationInWindow fills the array with the view's left and top in window coordinates,
        // and half the size is added to reach the centre. For example, a view at (0, 200) sized
        // 1080x150 is tapped at (540, 275).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sending the events through the activity passes them down the window's view hierarchy as
        // a real touch would, so whatever listener the row uses receives them.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down, well within the platform's long-press
        // timeout, so the gesture counts as a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The condition is already true, so this call only gives SignIn.waitFor's own processing a
        // chance to run after the tap.
        SignIn.waitFor(() -> true);
    }

    /** Taps a row of the list shown and starts the detail screen the list asked for. */
    public static Activity open(MainActivity main, int position) {
        tap(main, rows(main).getChildAt(position));
        // Robolectric records started activities instead of launching them, so the test reads the
        // intent and builds the screen itself.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertTrue("the tap opened no message", detail != null);
        try {
            // The class is taken from the intent at run time, so one helper opens either the inbox
            // detail screen or SentItemEmailDetailActivity, whichever the row asked for.
            Class<? extends Activity> screen = Class.forName(detail.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, detail).setup();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A class named by the intent but absent from the classpath becomes a test failure,
            // and callers need not handle a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Leaves a detail screen by Back, as a user does: it finishes and goes away. */
    static void back(Activity detail) {
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // The controller is taken through pause, stop and destroy now and then dropped from the
        // list, so close() never destroys it a second time.
        for (ActivityController<?> screen : opened) if (screen.get() == detail) screen.pause().stop().destroy();
        opened.removeIf(screen -> screen.get() == detail);
    }

    /** The message WebView once its body is loaded; the page is reported finished as a WebView does. */
    static WebView body(Activity detail) {
        WebView web = find(detail.getWindow().getDecorView(), WebView.class);
        // The body can arrive after setup returns, so the test polls until the shadow records a
        // loadDataWithBaseURL call.
        SignIn.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Robolectric's WebView does not render pages, so the screen's own client is told the page
        // has finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///");
        return web;
    }

    /**
     * Searches depth-first in pre-order from the given view through every ViewGroup child. It
     * returns the first view of the requested type, or null if there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof test sits in the loop condition, so a plain View ends the loop before any
        // cast happens.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** The message shows subject, sender, the To row's name, its sanitised body and its attachment. */
    @Test
    public void openedMessageShowsItsBodyAndAttachment() {
        Activity detail = open(main(), 0);
        String html = shadowOf(body(detail)).getLastLoadDataWithBaseURL().data;
        // The body must keep its markup and lose its script element; the whole HTML serves as the
        // failure message.
        assertTrue(html, html.contains("The <b>plan</b> is attached.") && !html.contains("<script>"));
        assertEquals("Quarterly plan", text(detail, R.id.uem_email_details_subject));
        assertTrue(text(detail, R.id.uem_email_details_sender_name).startsWith("Lee Park"));
        TextView to = detail.findViewById(R.id.uem_email_details_to_row).findViewById(R.id.uem_address_text);
        assertEquals("Anna Baker", to.getText().toString());
        // A zero width or height would mean the To row is laid out but takes no space; the failure
        // message prints the size.
        assertTrue(to.getWidth() + "x" + to.getHeight(), to.getWidth() > 0 && to.getHeight() > 0);
        assertEquals("plan.pdf (43 bytes)", find(detail.getWindow().getDecorView(), AttachmentView.class).getText().toString());
    }

    /** The sender's avatar (Ben's 4x4 picture) replaces the placeholder. */
    @Test
    public void senderAvatarIsShown() {
        Activity detail = open(main(), 1);
        ImageView avatar = detail.findViewById(R.id.uem_email_details_sender_avatar);
        // The poll ends once the drawable reports the picture's 4-pixel width, so the test waits
        // for the downloaded image and not the placeholder.
        SignIn.waitFor(() -> avatar.getDrawable().getIntrinsicWidth() == 4);
    }

    /** The body's cid: image is downloaded and then served to the WebView. */
    @Test
    public void inlineImageIsServedToTheBody() throws Exception {
        MainActivity main = main();
        // The setting is stored after the main screen opens but before the message does, so it is
        // in place when the detail screen starts.
        SignIn.allSettings().putString("load_images", "1");
        WebView web = body(open(main, 2));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first request returns null because the image is not downloaded yet. The same request
        // is then repeated by the poll below until a response arrives.
        assertNull(client.shouldInterceptRequest(web, "cid:logo@ixreto.stub"));
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // response out of it.
        WebResourceResponse[] image = new WebResourceResponse[1];
        SignIn.waitFor(() -> (image[0] = client.shouldInterceptRequest(web, "cid:logo@ixreto.stub")) != null);
        assertEquals("image/svg+xml", image[0].getMimeType());
        assertTrue(new String(image[0].getData().readAllBytes(), StandardCharsets.UTF_8).startsWith("<svg"));
    }

    /** The attachment is saved where the picker points, its bytes checked, then opened. */
    @Test
    public void attachmentIsSavedAndOpened() {
        Activity detail = open(main(), 1);
        body(detail);
        find(detail.getWindow().getDecorView(), AttachmentView.class).performClick();
        // The click asks for a save location with ACTION_CREATE_DOCUMENT, and the attachment's
        // name is offered as the title.
        ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("notes.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(detail).getNextStartedActivity(); // the same picker request

        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The output stream collects what the app writes to the chosen URI, and the input supplier
        // replays those bytes. Any read-back by the app therefore sees exactly what it saved.
        shadowOf(detail.getContentResolver()).registerOutputStream(chosen, file);
        shadowOf(detail.getContentResolver()).registerInputStreamSupplier(chosen, () -> new ByteArrayInputStream(file.toByteArray()));
        // The result is delivered against the picker's own intent, which is how the activity
        // matches it to its request.
        shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // The ACTION_VIEW start comes after the save and may arrive later, so it is polled for.
        SignIn.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(chosen, view.getData());
        assertEquals("Agenda: budget, hiring, launch date.\n", file.toString());
    }

    /** A sent message opens from Sent items and shows each recipient's delivery. */
    @Test
    public void sentItemShowsDeliveryStatus() {
        MainActivity main = main();
        // The Sent drawer item reloads the same RecyclerView, so rows(main) now reads sent items.
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(R.id.nav_sent));
        SignIn.waitFor(() -> rows(main) != null && rows(main).getChildCount() == 1);
        Activity detail = open(main, 0);
        assertTrue(detail instanceof SentItemEmailDetailActivity);
        assertEquals("Re: Team meeting", text(detail, R.id.uem_email_details_subject));
        MessageDeliveryStatusDashboard dashboard = detail.findViewById(R.id.email_details_message_delivery_status_dashboard);
        assertEquals(View.VISIBLE, dashboard.getVisibility());
        dashboard.findViewById(R.id.message_delivery_status_dropIV).performClick();
        RecyclerView receipts = dashboard.findViewById(R.id.message_delivery_status_receipts_list);
        // Polls until exactly one receipt row is bound and the DeliveryReceipt its view holder
        // shows has the SENT status.
        SignIn.waitFor(() -> receipts.getChildCount() == 1
                && ((MessageDeliveryStatusDashboard.ReceiptAdapter.ReceiptViewHolder) receipts.getChildViewHolder(receipts.getChildAt(0))).receipt.getStatus() == DeliveryReceipt.SendStatus.SENT);
        assertEquals("ben@example.com", ((TextView) receipts.getChildAt(0).findViewById(R.id.adapter_receipt_email_TV)).getText().toString());
    }

    /** The sender's address is copied; a link opens outside; a mailto link opens the composer. */
    @Test
    public void addressCopiedLinkOpenedMailtoComposed() {
        Activity detail = open(main(), 0);
        WebView web = body(detail);
        detail.findViewById(R.id.uem_email_details_sender_name).performClick();
        // Tapping the sender name opens a dialog list, and item 0 is clicked with no view and id
        // 0; the clipboard check below shows that this item copies the address.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lee@partner.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true return means the WebView does not navigate by itself; the screen hands the link
        // to a VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/plan"));
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/plan", link.getDataString());
        client.shouldOverrideUrlLoading(web, "mailto:lee@partner.example?subject=Plan");
        Intent composer = shadowOf(detail).getNextStartedActivity();
        assertEquals(EmailComposerActivityV2.class.getName(), composer.getComponent().getClassName());
        assertEquals("mail_to", composer.getBundleExtra("emailDetailBundleData").getString("messageType"));
    }
}
