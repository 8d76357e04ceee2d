/*
 * Exercises the held list's own toolbar: the filter bar and the edit mode in which selected rows
 * are released or rejected together. It reuses HeldMailTest for sign-in, drawer, filtering and
 * clean-up. tap waits for a toolbar item to be enabled before it fires the item. actOnSelection
 * enters edit mode, selects the first rows, runs the action and its popup choice, and waits for
 * both a toast and an empty list.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.trustedsender.task.RetrieveManagedSenderListTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** A held list's filter and the actions of its edit mode (its own JVM: the held data of the stub server is fresh). */
@RunWith(RobolectricTestRunner.class)
public class HeldSelectionTest {

    @After
    public void close() {
        // The screens list in HeldMailTest is static, so a fresh instance destroys the activities
        // this class started.
        new HeldMailTest().close();
    }

    /** Taps a toolbar item of the list as the main screen shows it, once the list's load has enabled it. */
    static void tap(OnHoldEmailListFragment list, int item) {
        Menu menu = ((Toolbar) list.getActivity().findViewById(R.id.main_toolbar)).getMenu();
        // Polls instead of firing at once, because the items are enabled only after the list has
        // loaded.
        SignIn.waitFor(() -> menu.findItem(item).isEnabled());
        // performIdentifierAction with flags 0 runs the item's handler as a tap on it would.
        menu.performIdentifierAction(item, 0);
    }

    /** The list's edit mode: selected rows are handled from the action bar and its popup. */
    static String actOnSelection(OnHoldEmailListFragment list, int rows, int actionItem, int popupItem) {
        tap(list, R.id.action_edit);
        for (int row = 0; row < rows; row++) {
            // In edit mode a row click selects the row instead of opening it, so rows 0 to rows-1
            // end up selected, as the count check confirms.
            list.onItemClicked(null, row);
        }
        assertEquals(rows, list.getSelectedCount());
        ShadowToast.reset();
        // The action-mode callback gets a null mode and a RoboMenuItem that carries only the
        // action id.
        list.actionModeCallback.onActionItemClicked(null, new RoboMenuItem(actionItem));
        // The popup choice goes to the list's presenter, which carries out the action on the
        // selection.
        list.presenter.onItemSelected(new RoboMenuItem(popupItem));
        // The list must end empty, so callers select every row shown; with rows left over the wait
        // would not be met.
        SignIn.waitFor(() -> ShadowToast.getLatestToast() != null && list.getItemCount() == 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Rejects the single held message with the second reject choice, which must also put its
     * sender on the blocked list.
     */
    @Test
    public void selectedHeldMessageIsRejectedBlockingItsSender() {
        OnHoldEmailListFragment list = HeldMailTest.queue("anna@example.com", "Anna#2026", R.id.nav_personalhold);
        assertEquals("Message rejected", actOnSelection(list, 1, R.id.action_onHold_reject, R.id.msa_id_on_hold_reject_2));
        Object senders = SignIn.run(new RetrieveManagedSenderListTask(list.getActivity(), EManagedSenderType.EBLOCKED), "senders")[1];
        assertTrue(new com.google.gson.Gson().toJson(senders).contains("offers@bulkmail.example"));
    }

    /** Filtered from the Filter item: emptied and closed, the filter lists both again; both are released. */
    @Test
    public void adminFiltersThenReleasesTwoSelectedHeldMessagesToTheSandbox() {
        OnHoldEmailListFragment list = HeldMailTest.adminQueue("Invoice");
        // The filtered row shows the expected subject before the filter is reset.
        assertTrue(SignIn.find(list.getView(), "Invoice 4711") != null);
        View reset = list.getView().findViewById(R.id.msa_message_list_filter_reset);
        reset.performClick(); // empties the filter text
        // The reset button stays enabled after the text is emptied, so the second click reaches
        // it.
        assertTrue(reset.isEnabled());
        reset.performClick(); // an empty text closes the filter bar and lists all again
        // Closing the filter lists both held messages again, and both are then selected and
        // released.
        SignIn.waitFor(() -> list.getItemCount() == 2);
        assertEquals("Messages released", actOnSelection(list, 2, R.id.action_onHold_release, R.id.msa_id_on_hold_release_2));
    }
}
