/*
 * Checks two lookup rules of AccountSettings over a plain string map: a permission takes the value
 * of its nearest stored dotted name, and getInt falls back to a default for the pin-lock minute
 * key until a value is put.
 */
package com.ixreto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AccountSettingsTest {

    @Test
    public void permissionIsDecidedByTheNearestStoredName() {
        Map<String, String> values = new HashMap<>();
        values.put("Gateway.Email", "1");
        values.put("Gateway.Email.Compose.Forward", "0");
        AccountSettings settings = new AccountSettings(values);

        // Reply has no entry of its own, so the stored "Gateway.Email" value "1" decides, while
        // Forward's own "0" wins over that ancestor.
        assertTrue(settings.isEnabled("Gateway.Email.Compose.Reply"));
        assertFalse(settings.isEnabled("Gateway.Email.Compose.Forward"));
        // No stored name covers this one, so the permission is off.
        assertFalse(settings.isEnabled("Archive.Folders"));
    }

    @Test
    public void pinLockTimeoutFallsBackToFifteenMinutes() {
        Map<String, String> values = new HashMap<>();
        values.put("pin_lock_attempts", "3");
        AccountSettings settings = new AccountSettings(values);

        assertEquals(15, settings.getInt("pinlockMinuteCoundown"));
        assertEquals(3, settings.getInt("pin_lock_attempts"));

        settings.putInt("pinlockMinuteCoundown", 5);
        assertEquals(5, settings.getInt("pinlockMinuteCoundown"));
    }
}
