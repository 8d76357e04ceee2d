package com.ixreto.android.uem2.authentication.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.SignIn;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.auth.task.ChangeAccountPasswordTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateAccountFragmentTest {

    @After
    public void close() {
        TaskManager.getInstance().cancelAll();
        AuthRegistry.getInstance().reset();
    }

    private static UpdateAccountActivity open(String host) {
        MailAccount anna = new MailAccount("anna@example.com");
        anna.setEnabled(true);
        anna.setServerHost(host);
        AuthRegistry.getInstance().setAccount(anna);
        AuthRegistry.getInstance().setSession(anna);
        return open(anna);
    }

    /** The account details screen as the drawer header opens it for the signed-in account. */
    private static UpdateAccountActivity open(Entity anna) {
        Bundle data = new Bundle();
        data.putParcelable(Entity.class.getName(), anna);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateAccountActivity.class)
                .putExtra("emailDetailBundleData", data);
        return Robolectric.buildActivity(UpdateAccountActivity.class, intent).setup().get();
    }

    private static String testConnection(UpdateAccountActivity a) throws InterruptedException {
        a.findViewById(R.id.uem_login_test_connection).performClick();
        for (int i = 0; i < 200 && a.findViewById(R.id.uem_login_loading).isShown(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static android.view.MenuItem save(UpdateAccountActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.update_account_toolbar)).getMenu().findItem(R.id.action_save_account);
    }

    @Test
    public void testConnectionReportsSuccess() throws Exception {
        UpdateAccountActivity a = open(SignIn.as("anna@example.com", "Anna#2026"));
        assertEquals("anna@example.com", ((TextView) a.findViewById(R.id.uem_login_email)).getText().toString());
        assertEquals(a.getString(R.string.test_connection_successful), testConnection(a));
    }

    @Test
    public void testConnectionReportsAServerThatDoesNotAnswer() throws Exception {
        UpdateAccountActivity a = open("localhost:1");
        assertEquals(a.getString(R.string.error_connection_general), testConnection(a));
    }

    @Test
    public void deleteAccountLogsOutOnTheServerAndEmptiesTheDatabases() {
        Entity anna = SignIn.as("anna@example.com", "Anna#2026");
        UpdateAccountActivity a = open(anna);
        a.findViewById(R.id.uem_login_delete_account).performClick();
        SignIn.waitFor(a::isFinishing);
        assertEquals(1101, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("BUNDLE_IS_ACCOUNT_DELETED", false));
        List<Entity> accounts = new ArrayList<>();
        UserAccountDatabase.getInstance(a).loadAllAccounts(accounts);
        assertEquals(List.of(), accounts);
        assertNull(AccountSettingDatabase.getInstance(a).loadSettings(null));
        // logged out at the server: the old binding is not found any more
        assertEquals(35, new com.ixreto.api.service.RemoteApi().fetchClientSettings(a, (MailAccount) anna,
                new com.ixreto.account.AccountSettings(null), null, com.ixreto.keyboard.ManagedAppConfig.getInstance(a)));
    }

    @Test
    public void changePasswordSavesTheNewOneAndTheOldOneIsRefused() {
        Entity anna = SignIn.as("anna@example.com", "Anna#2026");
        UpdateAccountActivity a = open(anna);
        View change = a.findViewById(R.id.uem_login_change_password);
        SignIn.waitFor(change::isShown);
        change.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.msa_change_password_current_edit)).setText("Anna#2026");
        ((EditText) a.findViewById(R.id.msa_change_password_new_edit)).setText("Brand9new!");
        ((EditText) a.findViewById(R.id.msa_change_password_confirm_edit)).setText("Brand9new!");
        assertTrue(save(a).isEnabled());
        ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.update_account_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_save_account, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignIn.waitFor(a::isFinishing);
        try {
            SignIn.as("anna@example.com", "Anna#2026");
            fail("old password accepted");
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("login"));
        }
        Entity again = SignIn.as("anna@example.com", "Brand9new!");
        // Back to the data file's password for the other tests of this JVM.
        SignIn.run(new ChangeAccountPasswordTask(a, again, "Brand9new!", "Anna#2026", SignIn.service), "restore");
    }

    @Test
    public void changePasswordChecksTheRulesAsTheUserTypes() {
        UpdateAccountActivity a = open("api.mailservice.example");
        PasswordRulesResponse rules = new com.google.gson.Gson().fromJson(
                "{\"minPasswordLength\":8,\"passwordUpperChar\":true,\"passwordNumericChar\":true}", PasswordRulesResponse.class);
        a.showChangePassword(rules);
        shadowOf(Looper.getMainLooper()).idle();
        TextView length = a.findViewById(R.id.msa_change_password_length_text);
        assertEquals("At least 8 characters", length.getText().toString());
        ((EditText) a.findViewById(R.id.msa_change_password_current_edit)).setText("Anna#2026");
        ((EditText) a.findViewById(R.id.msa_change_password_new_edit)).setText("Anna#2027");
        // One character from the current password: too similar, the rest holds.
        assertTrue(a.findViewById(R.id.msa_change_password_too_similar_text).isShown());
        ((EditText) a.findViewById(R.id.msa_change_password_new_edit)).setText("Brand9new");
        assertEquals(android.view.View.GONE, a.findViewById(R.id.msa_change_password_too_similar_text).getVisibility());
        assertFalse(save(a).isEnabled());
        ((EditText) a.findViewById(R.id.msa_change_password_confirm_edit)).setText("Brand9new");
        assertTrue(save(a).isEnabled());
        ((EditText) a.findViewById(R.id.msa_change_password_confirm_edit)).setText("brand9new");
        assertFalse(save(a).isEnabled());
    }
}
