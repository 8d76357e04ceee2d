/*
 * Read-only view of one client-settings record: a capability map keyed by string, a permission
 * list, and a free-form settings map whose values keep whatever Java types the parser produced.
 * The two derived getters read fixed keys from the settings map. They fall back to 0 or false when
 * the map, the key or the expected value type is missing.
 */
package com.ixreto.msa.v3.common.json.clientsettings;

import com.ixreto.device.DevicePlatform;

import java.util.List;
import java.util.Map;

public class JSONResponseClientSettingResponseData {
    private Map<String, JSONResponseCapabilities> capabilities;
    private List<String> permissions;
    private Map<String, Object> settings;

    public Map<String, JSONResponseCapabilities> getCapabilities() {
        return capabilities;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * The settings key depends on the platform: EAndroidPro and EGood read the androidpro key,
     * while EAndroid and EAndroidQA read the android key. Any other platform leaves the result at
     * 0, and a null platform throws NullPointerException at the switch.
     */
    public int getSecurityTimeout(DevicePlatform platform) {
        int timeout = 0;
        switch (platform) {

            case EAndroidPro:
                if (getSettings() != null && getSettings().get("androidpro.security.timeout") != null) {
                    // A Double is truncated toward zero by intValue, so 300.9 becomes 300. A value
                    // of any other type, such as a String or Long, matches neither branch and
                    // leaves the timeout at 0.
                    if (getSettings().get("androidpro.security.timeout") instanceof Double) {
                        timeout = ((Double) getSettings().get("androidpro.security.timeout")).intValue();
                    } else if (getSettings().get("androidpro.security.timeout") instanceof Integer) {
                        timeout = (Integer) getSettings().get("androidpro.security.timeout");
                    }
                }
                break;

            case EAndroid:
                if (getSettings() != null && getSettings().get("android.security.timeout") != null) {
                    if (getSettings().get("android.security.timeout") instanceof Double) {
                        timeout = ((Double) getSettings().get("android.security.timeout")).intValue();
                    } else if (getSettings().get("android.security.timeout") instanceof Integer) {
                        timeout = (Integer) getSettings().get("android.security.timeout");
                    }
                }
                break;

            case EAndroidQA:
                if (getSettings() != null && getSettings().get("android.security.timeout") != null) {
                    if (getSettings().get("android.security.timeout") instanceof Double) {
                        timeout = ((Double) getSettings().get("android.security.timeout")).intValue();
                    } else if (getSettings().get("android.security.timeout") instanceof Integer) {
                        timeout = (Integer) getSettings().get("android.security.timeout");
                    }
                }
                break;

            case EGood:
                if (getSettings() != null && getSettings().get("androidpro.security.timeout") != null) {
                    if (getSettings().get("androidpro.security.timeout") instanceof Double) {
                        timeout = ((Double) getSettings().get("androidpro.security.timeout")).intValue();
                    } else if (getSettings().get("androidpro.security.timeout") instanceof Integer) {
                        timeout = (Integer) getSettings().get("androidpro.security.timeout");
                    }
                }
                break;
        }
        // Zero is returned both for an explicit 0 and for a missing or unusable value, so callers
        // cannot tell the two apart.
        return timeout;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    /**
     * The stored Boolean is returned only when the mso4.allowfeedback value really is a Boolean. A
     * missing map, a missing key or any other type, such as the string "true", yields false.
     */
    public boolean isFeedbackAllowed() {
        return getSettings() != null && getSettings().get("mso4.allowfeedback") != null && getSettings().get("mso4.allowfeedback") instanceof Boolean ? (Boolean) getSettings().get("mso4.allowfeedback") : false;
    }
}
