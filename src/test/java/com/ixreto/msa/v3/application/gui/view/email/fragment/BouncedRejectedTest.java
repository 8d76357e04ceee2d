/*
 * Opens the bounced and the rejected list from the main screen's drawer, using HeldMailTest's
 * helpers. detail waits for the list fragment to load its one entry and taps it. It then starts
 * the detail activity from the intent that tap produced. Finally, it flattens the detail
 * fragment's views into text, so the tests can search for the reason and the address.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.BouncedRejectedDetailActivity;
import com.ixreto.SignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bounced and rejected lists from the drawer and the detail of an entry. */
@RunWith(RobolectricTestRunner.class)
public class BouncedRejectedTest {

    /**
     * Uses HeldMailTest's cleanup, because these tests open their screens through its helpers.
     */
    @After
    public void close() {
        new HeldMailTest().close();
    }

    /** Opens the drawer entry, taps the first row and returns the text of the detail screen. */
    static String detail(int navId) {
        MainActivity main = HeldMailTest.drawer("anna@example.com", "Anna#2026", navId);
        // Waits until the drawer entry has swapped in the list fragment and it has loaded at least
        // one item.
        SignIn.waitFor(() -> HeldMailTest.list(main) instanceof BouncedRejectedListFragment
                && ((BouncedRejectedListFragment) HeldMailTest.list(main)).getItemCount() > 0);
        BouncedRejectedListFragment list = (BouncedRejectedListFragment) HeldMailTest.list(main);
        // Each list holds exactly one entry on the server, so row 0 is the message under test.
        assertEquals(1, list.getItemCount());
        // The row view is not needed for the tap, so null is passed, and only the position counts.
        list.onItemClicked(null, 0);
        // Robolectric records the started activity without launching it, so the test builds the
        // detail screen from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BouncedRejectedDetailActivity detail = HeldMailTest.started(Robolectric.buildActivity(BouncedRejectedDetailActivity.class, intent));
        // The detail fragment is added after the activity starts, so its container is polled until
        // it is filled.
        SignIn.waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.bounced_rejected_container) != null);
        return text(detail.getSupportFragmentManager().findFragmentById(R.id.bounced_rejected_container).getView());
    }

    /**
     * Walks the tree depth first and appends each TextView's text followed by "|", subclasses such
     * as buttons included. Groups add their children's text in order, and other views add nothing.
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void bouncedMessageOpensWithItsReason() {
        String shown = detail(R.id.nav_bounced);
        // The bounced detail must show both the server's rejection reason and the address that
        // bounced.
        assertTrue(shown, shown.contains("550 5.1.1 user unknown") && shown.contains("nobody@partner.example"));
    }

    @Test
    public void rejectedMessageOpensWithItsReason() {
        String shown = detail(R.id.nav_rejected);
        // The rejected detail must show the reason and the sender that was blocked.
        assertTrue(shown, shown.contains("Blocked sender") && shown.contains("offers@bulkmail.example"));
    }
}
