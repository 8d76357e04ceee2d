/*
 * Runs the held-mail flows end to end under Robolectric: drawer signs in, binds AccountService to
 * the signed-in service's binder, starts MainActivity and picks a drawer entry, then queue waits
 * for that held list to show rows. open starts the detail activity from the intent the list fires,
 * and act taps the detail's actions and returns the toast text. Every screen goes through started,
 * so close can destroy them all after each test. Results are checked on the server side by running
 * OnlineInboxTask and RetrieveManagedSenderListTask through SignIn.run, not by reading the
 * screens.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.api.onhold.OnlineInboxTask;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailComposerActivityV2;
import com.ixreto.msa.v3.application.presentation.views.activities.OnHoldEmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.trustedsender.task.RetrieveManagedSenderListTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The held queues from the drawer, their edit mode, detail screen and its actions. */
@RunWith(RobolectricTestRunner.class)
public class HeldMailTest {

    /**
     * Static, so that the static helpers can register the controllers they start; close empties it
     * after each test.
     */
    static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The controller is recorded before setup, so close also destroys a screen whose setup throws.
     */
    static <T extends Activity> T started(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /** Ends the screens of a test, as the system does, so they stop listening for list results. */
    @After
    public void close() {
        screens.forEach(ActivityController::destroy);
        screens.clear();
    }

    /** Signs in, starts MainActivity over the bound AccountService and opens a drawer entry. */
    static OnHoldEmailListFragment queue(String email, String password, int navId) {
        MainActivity main = drawer(email, password, navId);
        // Both the fragment type and a row count above zero are awaited, because the drawer switch
        // and the list load both finish asynchronously.
        SignIn.waitFor(() -> list(main) instanceof OnHoldEmailListFragment && ((OnHoldEmailListFragment) list(main)).getItemCount() > 0);
        return (OnHoldEmailListFragment) list(main);
    }

    static MainActivity drawer(String email, String password, int navId) {
        SignIn.as(email, password);
        DeviceInfo.getInstance().setTabletMode(1); // a phone, as the launcher detects it
        // Any bind to AccountService gets the signed-in service's binder, so MainActivity works
        // against the stub account.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AccountService.class), SignIn.service.getBinder());
        MainActivity main = started(Robolectric.buildActivity(MainActivity.class));
        long settled = System.currentTimeMillis() + 2000; // the start-up sync picks the first list
        SignIn.waitFor(() -> System.currentTimeMillis() > settled);
        // The drawer entry is chosen only after the pause, so the start-up sync's own choice of
        // list does not replace it.
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(navId));
        return main;
    }

    static Fragment list(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_master_fragment);
    }

    /** Taps the first row and starts the detail activity the list asked for. */
    static EmailFullViewFragment open(OnHoldEmailListFragment list) {
        // Position 0 is the first row; the list only asks for the detail activity, which
        // Robolectric records instead of starting, so the test builds it from that intent.
        list.onItemClicked(null, 0);
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        OnHoldEmailDetailActivity detail = started(Robolectric.buildActivity(OnHoldEmailDetailActivity.class, intent));
        // The detail fragment is added asynchronously, so the cast below waits until it is
        // present.
        SignIn.waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.onhold_email_detail_container) != null);
        return (EmailFullViewFragment) detail.getSupportFragmentManager().findFragmentById(R.id.onhold_email_detail_container);
    }

    /** The detail's menu item, then the popup entry the user picks; waits for the result toast. */
    static String act(EmailFullViewFragment detail, int toolbarItem, int popupItem) throws Exception {
        // The reset makes the wait below match only a toast that this action shows.
        ShadowToast.reset();
        shadowOf(detail.getActivity()).clickMenuItem(toolbarItem);
        // A popupItem of 0 means the toolbar item acts at once without a popup, as the moderated
        // reject does.
        if (popupItem != 0) {
            Thread.sleep(450); // the popup ignores taps in its first 400 ms
            ((DebouncedPopupMenu.OnMenuItemClickListener) detail).onItemSelected(new RoboMenuItem(popupItem));
        }
        SignIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static Map<String, FetchMessageBatchResponse> inbox(Activity activity) {
        // Element 1 of the array that run returns holds the task's result, a map that the tests
        // check by message id, such as "m5".
        return (Map<String, FetchMessageBatchResponse>) SignIn.run(new OnlineInboxTask(activity, null, null), "inbox")[1];
    }

    @Test
    public void personalHeldMessageIsReleasedToTheInboxPermittingItsSender() throws Exception {
        OnHoldEmailListFragment list = queue("anna@example.com", "Anna#2026", R.id.nav_personalhold);
        EmailFullViewFragment detail = open(list);
        // The release_2 entry is checked by what it causes: the message reaches the inbox and its
        // sender is on the permitted list.
        assertEquals("Message released", act(detail, R.id.action_onHold_release, R.id.msa_id_on_hold_release_2));
        assertTrue(detail.getActivity().isFinishing());
        assertTrue(inbox(detail.getActivity()).containsKey("m5"));
        Object senders = SignIn.run(new RetrieveManagedSenderListTask(detail.getActivity(), EManagedSenderType.EPERMITTED), "senders")[1];
        // Gson serializes the whole result, so the check is a substring search over every field,
        // and a failure prints the list.
        assertTrue(String.valueOf(senders), new com.google.gson.Gson().toJson(senders).contains("offers@bulkmail.example"));
    }

    @Test
    public void moderatedReleaseRequestIsRejected() throws Exception {
        OnHoldEmailListFragment list = queue("anna@example.com", "Anna#2026", R.id.nav_moderatedhold);
        EmailFullViewFragment detail = open(list);
        // a moderator rejects at once, without a scope to choose
        assertEquals("Message rejected", act(detail, R.id.action_onHold_reject, 0));
        assertTrue(!inbox(detail.getActivity()).containsKey("m6"));
    }

    /** The swiped row's reject button, with no row selected, leaves the list's controls on. */
    @Test
    public void swipedRejectWithNothingSelectedKeepsTheListUsable() {
        OnHoldEmailListFragment list = queue("anna@example.com", "Anna#2026", R.id.nav_moderatedhold);
        // the main screen asks for the passcode that SignIn (no setup screens) did not set
        SignIn.keys("123456");
        SignIn.keys("123456");
        View row = ((RecyclerView) list.getView().findViewById(R.id.inboxSwipeRV)).getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // y is the row's vertical middle in window coordinates, the same frame that
        // getLocationInWindow gave for x.
        float y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // a finger drag to the left across the row
        for (int step = 0; step <= 9; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 9 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.getActivity().dispatchTouchEvent(MotionEvent.obtain(now, now + step * 40, action, at[0] + row.getWidth() * (0.95f - step * 0.1f), y, 0));
        }
        SignIn.waitFor(() -> true);
        View reject = row.findViewById(R.id.emailAdapterSwipeRejectIB);
        // The button must be shown, enabled and have a click listener, so that the click below
        // runs the app's handler.
        assertTrue(reject.isShown() && reject.isEnabled() && reject.hasOnClickListeners());
        reject.performClick();
        SignIn.waitFor(() -> true);
        assertTrue(list.getView().findViewById(R.id.inboxSwipeContainer).isEnabled());
    }

    /** The admin queue filtered by the search-by text, as the filter bar's search key sends it. */
    static OnHoldEmailListFragment adminQueue(String text) {
        OnHoldEmailListFragment list = queue("dave@example.com", "Dave#2026", R.id.navadmindhold);
        // Tapping the filter action opens the filter bar, whose filterText field is set next.
        HeldSelectionTest.tap(list, R.id.action_filter);
        list.filterText.setText(text);
        // Sending IME_ACTION_SEARCH stands for the keyboard's search key, which submits the text.
        list.filterText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exactly one match is awaited, so that open, which taps position 0, opens the filtered
        // message.
        SignIn.waitFor(() -> list.getItemCount() == 1);
        return list;
    }

    @Test
    public void adminOpensAFilteredHeldMessageReportsForwardsAndBlocksIt() throws Exception {
        EmailFullViewFragment detail = open(adminQueue("Invoice"));
        // A visibility of 0 is View.VISIBLE; the text is only read once the attachment row is
        // shown.
        SignIn.waitFor(() -> detail.getView().findViewById(R.id.uem_email_details_attach_row).getVisibility() == 0);
        assertTrue(BouncedRejectedTest.text(detail.getView()).contains("Held by|Attachment management policy|"));
        assertEquals("Message reported as spam", act(detail, R.id.action_options, R.id.msa_id_admin_held_report_spam));
        assertEquals("Message sent", forward(detail, "anna@example.com "));
        // The reject_3 entry blocks the sender and ends the detail screen, which the next line
        // checks.
        assertEquals("Sender blocked", act(detail, R.id.action_onHold_reject, R.id.msa_id_on_hold_reject_3));
        assertTrue(detail.getActivity().isFinishing());
        // The sign-in switches to anna so that the inbox read below is hers, where the forward
        // arrives.
        SignIn.as("anna@example.com", "Anna#2026");
        assertTrue(new com.google.gson.Gson().toJson(inbox(detail.getActivity()).values()).contains("FW: Invoice 4711"));
    }

    /** "more → forward" opens the composer on the held message; the admin names a recipient and sends. */
    static String forward(EmailFullViewFragment detail, String to) throws Exception {
        shadowOf(detail.getActivity()).clickMenuItem(R.id.action_options);
        // The pause passes the popup's first 400 ms, in which it ignores taps, as in act.
        Thread.sleep(450);
        ((DebouncedPopupMenu.OnMenuItemClickListener) detail).onItemSelected(new RoboMenuItem(R.id.msa_id_admin_held_forward));
        Intent intent = shadowOf(detail.getActivity()).getNextStartedActivity();
        EmailComposerActivityV2 composer = started(Robolectric.buildActivity(EmailComposerActivityV2.class, intent));
        WebView web = composer.findViewById(R.id.body_WV);
        // Robolectric's WebView loads no page, so the test reports the editor page as finished for
        // the composer itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("FW: Invoice 4711", ((EditText) composer.findViewById(R.id.composer_subject_ET)).getText().toString());
        ((EditText) composer.findViewById(R.id.recipient_to_IL).findViewById(R.id.recipient_input)).setText(to);
        ShadowToast.reset();
        // Sending asks the editor page for the body; the alert below supplies it as HTML.
        shadowOf(composer).clickMenuItem(R.id.action_send);
        shadowOf(getMainLooper()).idle();
        // the editor page hands the body back through its alert, as the WebView does
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), "<p>Please check</p>", new JsResult(r -> { }));
        SignIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void adminReleasesAHeldMessageToTheRecipient() throws Exception {
        EmailFullViewFragment detail = open(adminQueue("Cheap"));
        // The release_1 entry sends the message to its recipient, and the check finds the subject
        // in anna's inbox.
        assertEquals("Message released", act(detail, R.id.action_onHold_release, R.id.msa_id_on_hold_release_1));
        SignIn.as("anna@example.com", "Anna#2026");
        assertTrue(new com.google.gson.Gson().toJson(inbox(detail.getActivity()).values()).contains("Cheap watches"));
    }
}
