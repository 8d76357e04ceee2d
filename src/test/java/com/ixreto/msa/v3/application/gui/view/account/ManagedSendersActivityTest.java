/*
 * Drives ManagedSendersActivity under Robolectric after signing in as anna, so each test reads the
 * lists the stub server returns. The helpers build on each other: rows selects a list type and
 * returns the sender texts of the rows on screen, add uses the menu's add form on whichever type
 * is selected, and edit finds a sender's row before it enters edit mode. Each helper ends with
 * settle, so assertions only read the list once the screen's load or change has finished. Callers
 * therefore select a type with rows(type) before calling add.
 */
package com.ixreto.msa.v3.application.gui.view.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixreto.R;
import com.ixreto.SignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The managed-senders screen against the stub server, signed in as anna. Types are
 * the type spinner's rows: 0 blocked, 1 permitted, 2 auto, 3 trusted.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedSendersActivityTest {
    /**
     * The activity under test, built again before each test; every helper finds its views on this
     * instance.
     */
    private ManagedSendersActivity screen;

    @Before
    public void open() {
        SignIn.as("anna@example.com", "Anna#2026");
        // setup() takes the activity through create, start and resume, which queues the first list
        // load that settle then waits out.
        screen = Robolectric.buildActivity(ManagedSendersActivity.class).setup().get();
        settle();
    }

    /** Runs queued messages, then waits until the screen's load or change is done. */
    private void settle() {
        // Idling first runs the posted messages, so a refresh that they start is already showing
        // when the wait below checks for its end.
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.managed_senders_swipe_refresh_layout);
        SignIn.waitFor(() -> !refresh.isRefreshing());
    }

    private List<String> rows(int type) {
        Spinner spinner = screen.findViewById(R.id.managed_senders_spinner_list_type);
        // The spinner is only changed when another type is wanted, but settle still runs either
        // way, so the rows are read after any pending load.
        if (spinner.getSelectedItemPosition() != type) {
            spinner.setSelection(type);
        }
        settle();
        RecyclerView list = screen.findViewById(R.id.managed_senders_recycle_view);
        List<String> rows = new ArrayList<>();
        // Only the RecyclerView's attached children are read, so the result is the rows on screen
        // and not necessarily the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.managedSendersAdapterEmailTV)).getText().toString());
        }
        return rows;
    }

    private boolean shows(int type, String sender) {
        return rows(type).contains(sender);
    }

    /**
     * The input may hold several entries separated by commas, as addsBlockedAndPermittedSenders
     * shows, and they go to the type that is selected.
     */
    private void add(String input) {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        ((EditText) screen.findViewById(R.id.msa_managed_sender_add_input_text)).setText(input);
        shadowOf(screen).clickMenuItem(R.id.action_confirm);
        settle();
    }

    /** Edit, tap the sender's row, then the action mode's item. */
    private void edit(int type, String sender, int action) {
        // The index is taken before edit mode starts; a sender that is not on screen gives -1, so
        // no row is found to tap.
        int row = rows(type).indexOf(sender);
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        ((RecyclerView) screen.findViewById(R.id.managed_senders_recycle_view)).getChildAt(row).performClick();
        // action is the id of a view in the action mode, such as action_trust or action_move.
        screen.findViewById(action).performClick();
        settle();
    }

    @Test
    public void listsEachTypeFiltersAndRefreshes() {
        assertTrue(shows(0, "bulkmail.example"));
        ((Spinner) screen.findViewById(R.id.managed_senders_spinner_list_scope)).setSelection(1);
        // rows(0) is called again here, so the list is read after the scope change has loaded.
        assertFalse(shows(0, "bulkmail.example")); // the scope "sender" hides domains
        assertTrue(shows(1, "lee@partner.example"));
        assertTrue(shows(2, "news@shop.example"));
        assertTrue(shows(3, "ben@example.com"));

        screen.findViewById(R.id.managed_senders_filter_button).performClick();
        ((EditText) screen.findViewById(R.id.msa_managed_senders_filter_text)).setText("nobody");
        // A filter text that matches nothing leaves no rows once rows(3) has settled.
        assertEquals(0, rows(3).size());
        screen.findViewById(R.id.msa_managed_senders_filter_reset).performClick();
        assertTrue(shows(3, "ben@example.com"));

        // onRefresh is called directly, as the swipe gesture's listener would call it, and the
        // wait that follows covers the reload.
        screen.onRefresh();
        settle();
        assertTrue(shows(3, "ben@example.com"));
    }

    @Test
    public void addsBlockedAndPermittedSenders() {
        // This call only selects the blocked type, because add puts entries on the selected list.
        rows(0);
        add("eve@spam.example, spam2.example");
        assertTrue(rows(0).containsAll(List.of("eve@spam.example", "spam2.example")));
        rows(1);
        add("pat@friend.example");
        assertTrue(shows(1, "pat@friend.example"));
    }

    @Test
    public void trustsAndUntrustsASender() {
        rows(1);
        add("tom@friend.example");
        // Trusting a permitted sender places it on the trusted list (type 3), and a move from the
        // trusted list takes it off that list again.
        edit(1, "tom@friend.example", R.id.action_trust);
        assertTrue(shows(3, "tom@friend.example"));
        edit(3, "tom@friend.example", R.id.action_move);
        assertFalse(shows(3, "tom@friend.example"));
    }

    @Test
    public void movesASenderBetweenLists() {
        rows(0);
        add("max@mover.example");
        edit(0, "max@mover.example", R.id.action_move);
        assertFalse(shows(0, "max@mover.example"));
        assertTrue(shows(1, "max@mover.example"));
    }

    @Test
    public void refusesEmptyOrInvalidInput() {
        // Empty input is refused with an alert, whose message is compared with the string resource
        // rather than with fixed text.
        add("");
        assertEquals(screen.getString(R.string.msa_managed_senders_dialog_add_empty_input_error_explanation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert is dismissed and the looper idled, so the next add starts without the old
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        add("a@@b.example");
        assertEquals(screen.getString(R.string.msa_managed_senders_dialog_add_invalid_input_error_explanation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        screen.onBackPressed();

        // the trusted list adds through a dialog whose OK takes only an address
        rows(3);
        shadowOf(screen).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        // The trusted type uses a dialog for its add instead of the form, so the test takes the
        // latest dialog and works its field and buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.dialogInputTextET);
        input.setText(" ");
        // Input made only of whitespace turns the OK button off.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("kim@trust.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shows(3, "kim@trust.example"));

        // an OK tapped at once, before the dialog turns it off for the empty field, loads nothing
        shadowOf(screen).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The button is still on right after the dialog is shown, because the empty field has not
        // been checked yet; tapping it must not start a refresh.
        assertTrue(again.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.managed_senders_swipe_refresh_layout)).isRefreshing());
    }
}
