/*
 * Drives the search screens (quick text, advanced form, recent and saved lists) and checks which
 * messages each returned search finds. A screen signals success with RESULT_OK and leaves its
 * query in PendingPayloadHolder. results() takes that payload, runs RetrieveSearchResultsTask
 * through SignIn.run, and sorts the subjects so the server's order does not matter. Saved-search
 * names are read back from the server through RetrieveSavedSearchListApiCallTask. Sign-in happens
 * once per JVM through a static flag, so every test runs as the same user against the same server
 * state.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.application.ui.DatePickerFragment;
import com.ixreto.android.uem2.dialogs.RetrieveSavedSearchListApiCallTask;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.msa.v3.application.presentation.views.activities.AdvancedSearchActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SavedSearchesListActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SearchActivity;
import com.ixreto.savedsearch.task.RetrieveSearchResultsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Quick, advanced, recent and saved searches from the search screens. A screen's result query is run as the result list's
 * SearchPager runs it (RetrieveSearchResultsTask through TaskManager) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Static so it survives the new instance JUnit creates for each test, making the sign-in
     * happen once for the class.
     */
    private static boolean signedIn;

    @Before
    public void signIn() {
        if (!signedIn) {
            SignIn.as("anna@example.com", "Anna#2026");
            signedIn = true;
        }
    }

    private static void waitFor(BooleanSupplier done) {
        // 30-second cap. Each round idles the main looper for 50 ms of its clock and sleeps 10 ms
        // of real time, so background threads can post their results.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown as an AssertionError so the helper needs no checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** The subjects the result list of a screen's returned search shows. */
    private static List<String> results(Activity screen) {
        // Only a screen that finished with RESULT_OK has left a payload to run.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Runs the task the way the result list's pager runs it; element 1 of the output holds the
        // fetched messages in a map keyed by string.
        Object[] out = SignIn.run(new RetrieveSearchResultsTask(screen, PendingPayloadHolder.takePendingPayload(), null, null), "search");
        List<String> subjects = new ArrayList<>();
        for (FetchMessageBatchResponse m : ((Map<String, FetchMessageBatchResponse>) out[1]).values()) {
            subjects.add(m.getMessage().getSubject());
        }
        // Sorted so the assertions compare against a fixed order, e.g. "Re: Team meeting" before
        // "Team meeting".
        Collections.sort(subjects);
        return subjects;
    }

    private static SearchActivity quickSearch(String words) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText text = search.findViewById(R.id.uem_search_quick_text);
        text.setText(words);
        // Fires the keyboard's search action, the path the on-screen search key takes.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    private static SavedSearchesListActivity list(String mode) {
        SavedSearchesListActivity activity = Robolectric.buildActivity(SavedSearchesListActivity.class,
                new Intent().putExtra("param", mode)).setup().get();
        ListView list = activity.findViewById(R.id.uem_search_saved_list);
        // The adapter fills from the server asynchronously, so the row count is polled.
        waitFor(() -> list.getCount() > 0);
        // A ListView creates its child views only in layout; without this measure and layout,
        // getChildAt(0) in command and clickFirstRow would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    /** Opens the first row's command panel (a swipe) and taps one of its commands. */
    private static void command(SavedSearchesListActivity activity, int command) {
        View row = ((ListView) activity.findViewById(R.id.uem_search_saved_list)).getChildAt(0);
        // Calls the swipe handler directly with a null event to reveal the row's command panel
        // before its button is clicked.
        activity.onSwipeRight(row, null);
        row.findViewById(command).performClick();
        waitFor(() -> true);
    }

    private static void clickFirstRow(SavedSearchesListActivity activity) {
        ListView rows = activity.findViewById(R.id.uem_search_saved_list);
        // Clicks position 0 with id 0, the first entry of the list.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
    }

    private static List<String> savedNames(Activity host) {
        Object[] out = SignIn.run(new RetrieveSavedSearchListApiCallTask(host), "saved searches");
        List<String> names = new ArrayList<>();
        // Element 1 of the task output is a pair whose first part is the list of saved searches.
        for (SavedSearchResponse s : ((Pair<List<SavedSearchResponse>, ?>) out[1]).first) {
            names.add(s.getName());
        }
        return names;
    }

    /** A quick search; a blank entry is not searched. */
    @Test
    public void quickSearch() {
        // A blank query leaves the screen open because nothing is searched.
        assertTrue(!quickSearch("  ").isFinishing());
        // Both subjects containing the word are found; sorting puts the reply first.
        assertEquals(Arrays.asList("Re: Team meeting", "Team meeting"), results(quickSearch("meeting")));
    }

    /** Sender and a date range; a form without criteria (all time, nothing else) is refused. */
    @Test
    public void advancedSearch() {
        AdvancedSearchActivity form = Robolectric.buildActivity(AdvancedSearchActivity.class,
                new Intent().putExtra("param", "AdvancedSearch")).setup().get();
        Spinner period = form.findViewById(R.id.uem_search_drop_down_period);
        // Only the period is changed and no other field is filled, so the search below is refused
        // with a dialog.
        period.setSelection(6);
        // The selection is applied through the looper, so the position is polled before the menu
        // click.
        waitFor(() -> period.getSelectedItemPosition() == 6);
        shadowOf(form).clickMenuItem(R.id.action_search);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) form.findViewById(R.id.uem_search_sent_entry)).setText("lee@partner.example");
        period.setSelection(7);
        // Position 7 is the choice that reveals the between range, whose from field is tapped
        // next.
        waitFor(() -> form.findViewById(R.id.uem_search_period_between_main).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.uem_search_period_between_from).performClick();
        waitFor(() -> form.getFragmentManager().findFragmentByTag("datePicker") != null);
        ((DatePickerFragment) form.getFragmentManager().findFragmentByTag("datePicker")).onDateSet(null, 2026, 5, 1);
        shadowOf(form).clickMenuItem(R.id.action_search);
        // With a sender and a range, exactly one message matches.
        assertEquals(Arrays.asList("Quarterly plan"), results(form));
    }

    /** A quick search is offered again in the recent list and runs from there. */
    @Test
    public void recentSearch() {
        // The quick search becomes row 0 of the recent list opened next, which is what
        // clickFirstRow runs.
        quickSearch("plan");
        SavedSearchesListActivity recent = list("RecentSearches");
        clickFirstRow(recent);
        assertEquals(Arrays.asList("Quarterly plan"), results(recent));
    }

    /** A recent search is saved under a name and then listed with the saved searches. */
    @Test
    public void saveSearch() {
        quickSearch("kickoff");
        SavedSearchesListActivity recent = list("RecentSearches");
        // The save command opens a dialog that asks for a name.
        command(recent, R.id.uem_search_saved_row_command_save);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogSaveSearchInputET)).setText("Kickoff");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server's list instead of the screen, because the save completes in the
        // background.
        waitFor(() -> savedNames(recent).contains("Kickoff"));
        SavedSearchesListActivity saved = list("SavedSearches");
        // The saved list shows one row for each saved search the server returns.
        assertEquals(savedNames(saved).size(), ((ListView) saved.findViewById(R.id.uem_search_saved_list)).getCount());
    }

    /** A saved search runs, opens for editing (saved again in place of the old one), and is deleted. */
    @Test
    public void runEditAndDeleteSavedSearch() {
        SavedSearchesListActivity saved = list("SavedSearches");
        clickFirstRow(saved);
        // Running a saved search also returns its id in the result intent, next to the pending
        // query.
        assertEquals("ss1", shadowOf(saved).getResultIntent().getStringExtra("SavedSearchId"));
        assertEquals(Arrays.asList("Team meeting"), results(saved));

        // The first list screen has already set its result above, so the edit step uses a newly
        // built one.
        saved = list("SavedSearches");
        command(saved, R.id.uem_search_saved_row_command_edit);
        // The edit command starts the advanced form; its intent is taken from the list's started
        // activities and built here.
        AdvancedSearchActivity form = Robolectric.buildActivity(AdvancedSearchActivity.class,
                shadowOf(saved).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        // The form is filled in from the saved search's sender.
        assertEquals("ben@example.com", ((EditText) form.findViewById(R.id.uem_search_sent_entry)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitFor(form::isFinishing);
        // Saving the edit replaces the old entry, so the name appears exactly once, not twice.
        assertEquals(1, Collections.frequency(savedNames(form), "From Ben"));
        assertEquals(Arrays.asList("Team meeting"), results(form));

        SavedSearchesListActivity again = list("SavedSearches");
        command(again, R.id.uem_search_saved_row_command_delete);
        // Deletion runs in the background, so the server's list is polled until the name is gone.
        waitFor(() -> !savedNames(again).contains("From Ben"));
    }
}
