package com.ixreto.android.uem2.email.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.msa.v3.application.presentation.views.activities.SettingsActivity;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static SettingsActivity open(AccountSettings all) {
        MailAccount anna = new MailAccount("anna@example.com");
        AuthRegistry.getInstance().setAccount(anna);
        AuthRegistry.getInstance().setSession(anna);
        AuthRegistry.getInstance().getAccountSettings().put("ALL", all);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Before
    @After
    public void close() {
        TaskManager.getInstance().cancelAll();
        AuthRegistry.getInstance().reset();
        AccountSettingDatabase.closeInstance();
    }

    @Test
    public void changedSettingsAreReadBackAfterARestart() throws Exception {
        SettingsActivity a = open(new AccountSettings(new HashMap<>()));
        // Remote images load by default; the user turns them off.
        a.findViewById(R.id.uem_settings_load_images_switch).performClick();
        a.findViewById(R.id.uem_settings_on_hold_release).performClick();
        a.findViewById(R.id.uem_on_hold_release_permit_email).performClick();
        a.onBackPressed();
        a.findViewById(R.id.uem_settings_on_hold_reject).performClick();
        a.findViewById(R.id.uem_on_hold_reject_block_domain).performClick();
        AccountSettings saved = null;
        for (int i = 0; i < 100 && (saved == null || saved.getInt("on_hold_reject") != 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            saved = AccountSettingDatabase.getInstance(a).loadSettings(null);
        }
        AuthRegistry.getInstance().reset();
        AccountSettingDatabase.closeInstance();
        SettingsActivity again = open(AccountSettingDatabase.getInstance(RuntimeEnvironment.getApplication()).loadSettings(null));
        assertFalse(String.valueOf(saved.getSettings()), ((CompoundButton) again.findViewById(R.id.uem_settings_load_images_switch)).isChecked());
        assertEquals(again.getString(R.string.uem_on_hold_release_permit_email),
                ((TextView) again.findViewById(R.id.uem_settings_on_hold_release_text)).getText().toString());
        assertEquals(again.getString(R.string.uem_on_hold_reject_block_domain),
                ((TextView) again.findViewById(R.id.uem_settings_on_hold_reject_text)).getText().toString());
    }
}
