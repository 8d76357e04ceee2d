/*
 * Checks what the main screen lists for the signed-in test user against the stub server's data.
 * This covers inbox order, paging and pull-to-refresh, archive folders and smart tags chosen
 * through a picker activity, and a delegate mailbox chosen in the drawer. start() builds
 * MainActivity with the tour setting stored, and subjects() reads the subject text of the rows
 * currently laid out. pick() walks a folder picker and feeds its result back to the main screen,
 * and MailDetailTest's helpers then open messages from these lists.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen lists the signed-in user's mail, folders, tags and delegates. */
@RunWith(RobolectricTestRunner.class)
public class MailListTest {

    private static ActivityController<MainActivity> start() {
        SignIn.as("anna@example.com", "Anna#2026");
        SignIn.allSettings().putString("wasTourShown", "wasTourShown");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Only rows attached to the RecyclerView are read, so the result holds what is laid out and
     * not the adapter's full content. Rows without a subject view are skipped, and a missing list
     * gives an empty result.
     */
    static List<String> subjects(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.inboxSwipeRV);
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.emailAdapterSubjectTV);
            if (subject != null) out.add(subject.getText().toString());
        }
        return out;
    }

    @Test
    public void inboxListsTheUsersMessagesNewestFirst() {
        MainActivity activity = start().get();
        SignIn.waitFor(() -> subjects(activity).size() >= 2);
        List<String> shown = subjects(activity);
        assertTrue(shown.toString(), shown.get(0).equals("Quarterly plan") && shown.get(1).equals("Team meeting"));
    }

    /** Scrolling to the end loads the next page; pulling to refresh shows a message that arrived meanwhile. */
    @Test
    public void inboxPagesAndRefreshes() throws Exception {
        // Thirty older messages are added through the admin call, so the inbox holds more than one
        // load's worth.
        AccountSyncTest.admin("deliver?user=anna@example.com&subject=Old&count=30&date=2020-01-01T00:00:00Z");
        MainActivity activity = start().get();
        RecyclerView list = activity.findViewById(R.id.inboxSwipeRV);
        SignIn.waitFor(() -> subjects(activity).size() >= 2);
        // The first load stops at 25 items while the server holds more, so the rest can only come
        // from paging.
        assertEquals(25, list.getAdapter().getItemCount());
        SignIn.waitFor(() -> {
            // Scrolling by 100000 pixels exceeds any list height, so each poll reaches the current
            // end of the list and asks for the next page.
            list.scrollBy(0, 100000);
            return subjects(activity).contains("Old 1");
        });
        // The new message is dated after all the others, so once the fragment's onRefresh on the
        // next line has run it appears among the laid-out rows.
        AccountSyncTest.admin("deliver?user=anna@example.com&subject=New&count=1&date=2026-12-01T00:00:00Z");
        ((AbstractEmailPullListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_master_fragment)).onRefresh();
        SignIn.waitFor(() -> subjects(activity).contains("New 1"));
    }

    /** The row of a folder (or tag) picker that shows the name, once listed. */
    private static View row(ListView folders, String name) {
        // Only laid-out child rows are searched, so a name outside the visible area counts as
        // missing.
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView title = folders.getChildAt(i).findViewById(R.id.uem_folders_row_item);
            if (title != null && title.getText().toString().equals(name)) return folders.getChildAt(i);
        }
        return null;
    }

    /**
     * Opens the picker of a drawer item, expands the folders on the path, opens the last one and
     * comes back to the main screen with the picker's result.
     */
    private static MainActivity pick(int navItem, String... path) throws ClassNotFoundException {
        return pick(start(), navItem, path);
    }

    /**
     * Starts from an already built controller, so the drawer item's picker is launched for a
     * result; its class and intent are taken from that recorded start.
     */
    static MainActivity pick(ActivityController<MainActivity> main, int navItem, String... path) throws ClassNotFoundException {
        main.get().onNavigationItemSelected(main.get().getNavigationView().getMenu().findItem(navItem));
        SignIn.waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).getNextStartedActivity(); // the same start, also listed as a plain one
        Activity picker = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
        ListView folders = picker.findViewById(R.id.uem_folders_list);
        // Every name except the last is clicked as a list item; the last one's action button is
        // clicked instead, which must finish the picker.
        for (int i = 0; i < path.length; i++) {
            String name = path[i];
            // Rows can appear after a click or the picker's start, so each name is polled for
            // before it is used.
            SignIn.waitFor(() -> row(folders, name) != null);
            View row = row(folders, name);
            if (i < path.length - 1) {
                folders.performItemClick(row, folders.indexOfChild(row), 0);
            } else {
                row.findViewById(R.id.uem_folders_row_action).performClick();
            }
        }
        assertTrue(picker.isFinishing());
        // Pausing before receiveResult and resuming after it follows the real order, in which
        // onActivityResult arrives while the caller is paused and onResume comes next.
        main.pause();
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        main.resume();
        // The action bar title must equal the last name on the path, for example Projects for the
        // path Inbox, Projects.
        assertEquals(path[path.length - 1], main.get().getSupportActionBar().getTitle().toString());
        return main.get();
    }

    /** An archive folder picked in the folder tree lists its messages; a tap opens one with its body, back, a tap opens the other. */
    @Test
    public void archiveFolderListsItsMessages() throws Exception {
        MainActivity main = pick(R.id.nav_archive, "Inbox", "Projects");
        SignIn.waitFor(() -> subjects(main).size() == 2);
        assertEquals(Arrays.asList("Re: Project kickoff", "Project kickoff"), subjects(main));
        // The list is newest first, so position 1 is the older Project kickoff.
        Activity detail = MailDetailTest.open(main, 1);
        assertEquals("Project kickoff", ((TextView) detail.findViewById(R.id.uem_email_details_subject)).getText().toString());
        assertTrue(shadowOf(MailDetailTest.body(detail)).getLastLoadDataWithBaseURL().data.contains("Kickoff is on Monday."));
        // Back destroys the detail screen and drops it from MailDetailTest's list before the other
        // row is opened.
        MailDetailTest.back(detail);
        Activity reply = MailDetailTest.open(main, 0);
        assertEquals("Re: Project kickoff", ((TextView) reply.findViewById(R.id.uem_email_details_subject)).getText().toString());
    }

    /** A smart tag lists the messages that carry it. */
    @Test
    public void smartTagListsItsMessages() throws Exception {
        MainActivity main = pick(R.id.nav_smart, "Important");
        SignIn.waitFor(() -> subjects(main).size() == 2);
        assertEquals(Arrays.asList("Team meeting", "Project kickoff"), subjects(main));
    }

    /** After the first sync of a sign-in the drawer offers the shared mailbox; choosing it shows its inbox. */
    @Test
    public void delegateMailboxFromTheDrawer() {
        SignIn.as("anna@example.com", "Anna#2026");
        // Unlike start(), the activity gets no intent extras and no stored tour setting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two entries in the header's account list show that the first sync has added the delegate
        // next to the main account.
        SignIn.waitFor(() -> ((ListView) main.getNavigationView().getHeaderView(0).findViewById(R.id.header_list_accounts)).getCount() == 2);
        main.getNavigationView().getHeaderView(0).findViewById(R.id.nav_header_openBT).performClick();
        ListView accounts = main.getNavigationView().getHeaderView(0).findViewById(R.id.header_list_accounts);
        // getView builds a fresh row for position 1 straight from the adapter, so it can be
        // clicked without being laid out in the header.
        View sales = accounts.getAdapter().getView(1, null, accounts);
        assertEquals("sales@example.com", ((TextView) sales.findViewById(R.id.menu_item_text_line_2)).getText().toString());
        sales.performClick();
        // The click must switch AuthRegistry's session to the delegate before the list shows that
        // mailbox's inbox.
        assertEquals("sales@example.com", AuthRegistry.getInstance().getSession().getKey());
        SignIn.waitFor(() -> subjects(main).equals(Arrays.asList("Price list request")));
    }
}
