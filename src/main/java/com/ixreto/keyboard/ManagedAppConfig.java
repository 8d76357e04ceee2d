/*
 * Supplies a client id and secret, scopes, platform and app name, each switching between two fixed
 * values on a managed-device flag read from private SharedPreferences. getInstance must first
 * receive a non-null Context, because until then isManagedDevice cannot read the flag and every
 * getter returns the unmanaged value. The singleton and the stored context are static and shared
 * by all callers.
 */
package com.ixreto.keyboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixreto.AppConstants;
import com.ixreto.device.DevicePlatform;

public class ManagedAppConfig implements ClientConfig {

    private static ManagedAppConfig instance;
    private static Context appContext;

    private ManagedAppConfig() {}

    /**
     * Singleton pattern
     */
    public static ManagedAppConfig getInstance(Context context) {
        // Only the first non-null context is stored, as its application context; later contexts
        // are ignored.
        if (context != null && appContext == null)
            appContext = context.getApplicationContext();

        if (instance == null) {
            instance = new ManagedAppConfig();
        }
        return instance;
    }

    @Override
    public String getClientId() {
        if (isManagedDevice()) {
            return "YOUR_MANAGED_CLIENT_ID";
        } else {
            return "YOUR_CLIENT_ID";
        }
    }

    @Override
    public String getClientSecret() {
        if (isManagedDevice()) {
            return "YOUR_MANAGED_CLIENT_SECRET";
        } else {
            return "YOUR_CLIENT_SECRET";
        }
    }

    public String getExportFilesScope() {
        if (isManagedDevice()) {
            return "Application.Mobile.AndroidPro.ExportFiles";
        } else {
            return "Application.Mobile.Android.ExportFiles";
        }
    }

    public String getEndUserScope() {
        if (isManagedDevice()) {
            return "Application.MobilePro.Android.EndUser";
        } else {
            return "Application.Mobile.Android.EndUser";
        }
    }

    public DevicePlatform getClientType() {
        if (isManagedDevice()) {
            return DevicePlatform.EAndroidPro;
        } else {
            return AppConstants.platform;
        }
    }

    public String getAppName() {
        if (isManagedDevice()) {
            return "MSAP";
        } else {
            return "MSA";
        }
    }

    /**
     * The flag is reread from preferences on each call, so every getter reflects its current
     * value; a missing key counts as unmanaged.
     */
    public boolean isManagedDevice() {
        if (appContext != null) {
            SharedPreferences preferences = appContext.getSharedPreferences("PREFERENCE_APP_TYPE", Context.MODE_PRIVATE);
            return preferences.getBoolean("KEY_IS_MANAGED_DEVICE", false);
        }
        return false;
    }

}
