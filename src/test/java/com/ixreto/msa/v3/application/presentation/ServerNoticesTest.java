/*
 * Checks how the main screen reacts to server refusals set up on the stub server through
 * AccountSyncTest.admin. A revoked binding and the last failed PIN both lead to a full wipe, and a
 * withdrawn end-user capability shows the no-permission notice on the next refresh. Three other
 * refusal codes each show their own notice. dialog() scans every shown alert for the exact message
 * because other dialogs may be stacked over it. assertWiped checks the finished activity, the
 * relaunched launcher, the empty account table and the cleared registry.
 */
package com.ixreto.msa.v3.application.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreto.R;
import com.ixreto.SignIn;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the main screen does when the server refuses the signed-in binding or its scope. */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest {

    /** The shown dialog with this message (others may have opened over it). */
    static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null", so equals never throws for a
            // dialog without text.
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        // Null tells waitFor to keep polling.
        return null;
    }

    @Test
    public void aRevokedBindingWipesTheApp() throws Exception {
        SignIn.as("anna@example.com", "Anna#2026");
        // Before the main screen starts, the stub is told to refuse this user's binding with a 401
        // and the given reason and code.
        AccountSyncTest.admin("refuse-bindings?user=anna@example.com&status=401&reason=0012+binding+revoked&code=err_xdk_binding_revoked");
        MainActivity main = AccountSyncTest.start();
        // A one-element array lets the lambda hand the found dialog out, since a captured local
        // must be effectively final.
        AlertDialog[] wipe = new AlertDialog[1];
        SignIn.waitFor(() -> (wipe[0] = dialog(main.getString(R.string.error_remote_wipe_message))) != null);
        // Pressing the negative button is what the wipe checks below follow.
        wipe[0].getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertWiped(main);
    }

    /** Full reset: the accounts are gone, the launcher starts again. */
    private static void assertWiped(MainActivity main) {
        SignIn.waitFor(main::isFinishing);
        List<String> started = new ArrayList<>();
        // Drains every started activity, since the launcher need not be the first one started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(LauncherActivity.class.getName()));
        List<Entity> rows = new ArrayList<>();
        UserAccountDatabase.getInstance(main).loadAllAccounts(rows);
        // loadAllAccounts fills the given list; an empty list means no account row is left.
        assertEquals(List.of(), rows);
        assertEquals(null, AuthRegistry.getInstance().getAccount());
    }

    @Test
    public void theLastWrongPinWipesTheAppThroughTheMainScreen() {
        SignIn.as("anna@example.com", "Anna#2026");
        MainActivity main = AccountSyncTest.start();
        // what PinlockFragment.finish sends when no attempt is left (PinlockFragmentTest)
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("actionLocalMessage")
                .putExtra("localMessageUsingBroadcastReceiver", "actionRemoteWipe"));
        // Here only the broadcast drives the wipe; no dialog is pressed.
        assertWiped(main);
    }

    /** The end-user capability taken after sign-in: the sync stores the new settings, the next list refresh gets 28. */
    @Test
    public void anAccountNoLongerAllowedSeesTheNoPermissionNotice() throws Exception {
        SignIn.as("fay@example.com", "Fay#2026");
        AccountSyncTest.admin("capabilities?user=fay@example.com&take=Application.Mobile.Android.EndUser");
        MainActivity main = AccountSyncTest.start();
        // Waits first for the sync to store settings without the capability, then for the list
        // fragment, because the refresh must run after both.
        SignIn.waitFor(() -> !AuthRegistry.getInstance().isAllowed("Application.Mobile.Android.EndUser"));
        SignIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_master_fragment) instanceof AbstractEmailPullListFragment);
        ((AbstractEmailPullListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_master_fragment)).onRefresh();
        // The notice is expected only after that refresh.
        SignIn.waitFor(() -> dialog(main.getString(R.string.uem_no_permission)) != null);
    }

    @Test
    public void updateAppNewAuthAndPasswordExpiredShowTheirNotices() throws Exception {
        // Each entry is a status followed by the rest of the query that admin receives, so status,
        // reason and code stay together.
        String[] errors = {"401&reason=0018+update+required&code=err_xdk_client_update_required",
                "401&reason=0017+invalid+binding+type&code=err_xdk_invalid_binding_type",
                "403&reason=0009+password+expired&code=err_xdk_password_expired"};
        // notices[i] must line up with errors[i].
        int[] notices = {R.string.error_update_app, R.string.error_new_auth, R.string.error_password_expired};
        for (int i = 0; i < errors.length; i++) {
            // Each case signs in again and starts its own main screen against its own refusal.
            SignIn.as("anna@example.com", "Anna#2026");
            AccountSyncTest.admin("refuse-bindings?user=anna@example.com&status=" + errors[i]);
            MainActivity main = AccountSyncTest.start();
            String notice = main.getString(notices[i]);
            SignIn.waitFor(() -> dialog(notice) != null);
        }
    }
}
