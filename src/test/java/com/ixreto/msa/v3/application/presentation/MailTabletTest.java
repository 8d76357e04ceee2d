/*
 * Runs the main screen under a large-screen configuration and checks that tapping a list row puts
 * the message into the detail fragment instead of starting an activity. start signs in, stores the
 * tour flag and initialises Firebase, then builds the launcher before the main activity so the
 * phone-or-tablet choice is already made. opensInTheDetailPane taps a row and polls until the
 * detail fragment's subject view shows the expected text. It then asserts the fragment type and
 * that no activity was started. The archive test first switches folders through MailListTest.pick,
 * then runs the same check.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** On a tablet-sized screen the main screen opens a message beside the list, not in a new screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp")
public class MailTabletTest {

    private static ActivityController<MainActivity> start() {
        SignIn.as("anna@example.com", "Anna#2026");
        // Marks the tour as already shown before the main activity starts, so these tests skip the
        // first-run tour that MainActivityHelpItemsTest expects; the stored value is the key
        // itself.
        SignIn.allSettings().putString("wasTourShown", "wasTourShown");
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Only create is needed: the launcher is never resumed or shown, it just has to run before
        // MainActivity is built.
        Robolectric.buildActivity(LauncherActivity.class).create(); // decides phone or tablet once
        // The extra is false so the main screen starts on its normal path, not the
        // invalid-credential one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BUNDLE_IS_INVALID_CREDENTIAL", false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Taps a row of the list pane; the message opens in the detail pane, no screen is started. */
    private static void opensInTheDetailPane(MainActivity main, int position, String subject) {
        RecyclerView rows = main.findViewById(R.id.inboxSwipeRV);
        MailDetailTest.tap(main, rows.getChildAt(position));
        // The detail fragment and its view attach asynchronously; both null checks keep the
        // condition false until the subject view exists.
        SignIn.waitFor(() -> {
            Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.main_detail_fragment);
            TextView shown = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.uem_email_details_subject);
            return shown != null && shown.getText().toString().equals(subject);
        });
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_detail_fragment) instanceof EmailFullViewFragment);
        // A null next activity is what separates this path from a phone, where the tap would start
        // a new screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void messageOpensInTheDetailPane() {
        MainActivity main = start().get();
        RecyclerView rows = main.findViewById(R.id.inboxSwipeRV);
        // At least two rows are needed because row 1 is tapped next; with fewer, getChildAt(1)
        // would be null.
        SignIn.waitFor(() -> rows.getChildCount() >= 2);
        opensInTheDetailPane(main, 1, "Team meeting");
    }

    /** On a tablet the picked archive folder stays in the list pane and its message opens beside it. */
    @Test
    public void archiveFolderMessageOpensInTheDetailPane() throws Exception {
        // MailListTest.pick starts from this controller, selects the archive drawer entry and
        // returns the main activity now showing that folder.
        MainActivity main = MailListTest.pick(start(), R.id.nav_archive, "Inbox", "Projects");
        SignIn.waitFor(() -> MailListTest.subjects(main).size() == 2);
        // The list holds the reply first, so the tap on position 1 below opens the original
        // message.
        assertEquals(Arrays.asList("Re: Project kickoff", "Project kickoff"), MailListTest.subjects(main));
        opensInTheDetailPane(main, 1, "Project kickoff");
    }
}
