/*
 * After SignIn.as, checks that the registry holds the client settings for the signed-in address,
 * keyed by that address, and that the servers map holds the same sender.
 */
package com.ixreto.android.uem2.dialogs;

import static org.junit.Assert.assertEquals;

import com.ixreto.SignIn;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.session.AuthRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a sign-in the client settings and the own profile are in place. */
@RunWith(RobolectricTestRunner.class)
public class RetrieveAccountSettingTaskTest {
    @Test
    public void clientSettingsAndProfileAreLoaded() {
        SignIn.as("anna@example.com", "Anna#2026");
        AccountSettings settings = AuthRegistry.getInstance().getAccountSettings().get("anna@example.com");
        assertEquals(1, settings.getInt("Gateway.Email.Compose"));
        // 5 differs from the 15-minute fallback, so this value must come from the fetched
        // settings.
        assertEquals(5, settings.getInt("pinlockMinuteCoundown"));
        assertEquals("1", settings.getString("mso4.allowfeedback"));
        assertEquals("anna@example.com", AuthRegistry.getInstance().getServers().get("anna@example.com").getSender());
    }
}
