package com.ixreto.account;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * AccountSettings
 */
public class AccountSettings {

    public static final HashMap<String, String> DEFAULTS;

    /**
     * Fallback values used when a key is missing from an instance. They are filled once, in the
     * static block.
     */
    private static final AccountSettings defaultSettings;

    private final Map<String, String> settings = new HashMap<>();

    public AccountSettings(Map<String, String> currentSettings) {
        // Entries are copied, so later changes to currentSettings are not seen here. Null or empty
        // input gives an empty instance.
        if (currentSettings != null && !currentSettings.isEmpty()) {
            for (Map.Entry<String, String> next : currentSettings.entrySet()) {
                settings.put(next.getKey(), next.getValue());
            }
        }
    }

    /**
     * Gets account settings field.
     *
     * @param key String key
     * @return String value or an empty one
     */
    public String getString(String key) {
        // Lookup order is this instance, then the defaults, then "". A key stored with a null
        // value also falls back to the default.
        String result = settings.get(key);
        if (null == result) {
            result = defaultSettings.getSettings().get(key);
        }

        return result == null ? "" : result;
    }

    /**
     * Gets account settings field as integer.
     *
     * @param key String key
     * @return Integer value
     */
    public int getInt(String key) {
        // Returns 0 when the value is missing everywhere, empty or not a decimal int, for example
        // "12a" or "3000000000".
        int result = 0;
        String value = settings.get(key);
        if (null == value) {
            value = defaultSettings.getSettings().get(key);
        }

        if (value != null && value.length() > 0) {
            try {
                result = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                Log.e("AccountSetting", "NumberFormatException exception");
            }
        }

        return result;
    }

    /**
     * Get all the settings for the current account as a Map.
     *
     * @return Map
     */
    public Map<String, String> getSettings() {
        // Returns the live map, so changes made through it change this instance.
        return settings;
    }

    /**
     * Determine if a dotted setting name, or the nearest parent name found in the settings, is
     * set to "1".
     *
     * @param name setting name, e.g. "Gateway.Email.Compose.Reply"
     * @return Boolean
     */
    public boolean isEnabled(String name) {
        // Starts with the full name and drops the last dot-label each round. For example,
        // "Gateway.Email.Compose.Reply" tries "Gateway.Email.Compose.Reply", then
        // "Gateway.Email.Compose", then "Gateway.Email", then "Gateway". Matching is
        // case-sensitive.
        boolean result = false;
        if (name != null && name.length() > 0) {
            boolean found = false;
            String key = name.trim();
            int v;

            do {
                // Strip all trailing dots
                while (key.length() > 0 && '.' == key.charAt(key.length() - 1)) {
                    key = key.substring(0, key.length() - 1);
                }

                // Strip all leading dots
                while (key.length() > 0 && '.' == key.charAt(0)) {
                    key = key.substring(1, key.length());
                }

                v = key.length();
                if (settings.containsKey(key)) {
                    // The first key found decides the result and stops the walk, even if its value
                    // is not "1".
                    result = "1".equals(settings.get(key));
                    found = true;
                } else {
                    v = key.lastIndexOf(".");
                    if (v > 0) {
                        key = key.substring(0, v);
                    }
                }
            } while (key.length() > 0 && v > 0 && !found);
        }

        return result;
    }

    /**
     * Add integer value to settings.
     *
     * @param key   String
     * @param value int
     */
    public void putInt(String key, int value) {
        settings.put(key, String.valueOf(value));
    }

    /**
     * Add String value to settings.
     *
     * @param key   String key
     * @param value String
     */
    public void putString(String key, String value) {
        settings.put(key, value);
    }

    static {
        DEFAULTS = new HashMap<>();
        defaultSettings = new AccountSettings(null);
        // Defaults are stored as strings, and getInt parses them back, for example -1 for
        // sync_with_local_contacts. Key spellings must match the readers exactly.
        defaultSettings.putInt("pinlockMinuteCoundown", 15);
        defaultSettings.putInt("pin_lock_attempts", 0);
        defaultSettings.putString("load_images", "1");
        defaultSettings.putInt("on_hold_release", 0);
        defaultSettings.putInt("on_hold_reject", 0);
        defaultSettings.putString("auto_saving_attach", "0");
        defaultSettings.putInt("sync_with_local_contacts", -1);
        defaultSettings.putString("isTablet", "0");
        defaultSettings.putString("lastTimePinLockScreenWasShown", "NEVER");
        defaultSettings.putString("mso4.allowfeedback", "1");
    }
}
