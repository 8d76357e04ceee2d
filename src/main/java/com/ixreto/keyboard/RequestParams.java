package com.ixreto.keyboard;

import android.content.Context;

import com.ixreto.AppConstants;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.device.DevicePlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for storing different parameters used in requests.
 */
public class RequestParams {

    /**
     * Lazily created shared instance; all callers get the same maps.
     */
    private static RequestParams instance = null;

    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> gridParams = new HashMap<>();

    public static RequestParams getInstance() {
        if (instance == null)
            instance = new RequestParams();

        return instance;
    }

    /**
     * Populate request parameters using application Context and the current account.
     *
     * @param context Application Context
     */
    public void populate(Context context) {
        // Keys are only added, never removed. A value set by an earlier call, such as managedMode,
        // stays until it is overwritten.
        if (params != null) {
            // Version.
            params.put("appVersion", "4.4.3");

            // Phone Model.
            params.put("hardwareModel", DeviceInfo.getInstance().getDeviceModel());

            // Phone Type.
            params.put("device", DeviceInfo.getInstance().getDeviceType());

            // Android version.
            params.put("OSVersion", DeviceInfo.getInstance().getOsVersion());

            // Sets the locale and language tag of the device.
            if (context != null) {
                // Device lang.
                params.put("deviceLanguage", DeviceInfo.getInstance().getPrimaryLocale(context));
                // Device locale.
                params.put("language", DeviceInfo.getInstance().getLocaleTag(context));

                // Sets the managed mode when its appropriate.
                if (DevicePlatform.EAndroid == AppConstants.platform) {
                    // managedMode is only set on the EAndroid platform and only when a context is
                    // given.
                    if (ManagedAppConfig.getInstance(context).isManagedDevice()) {
                        params.put("managedMode", "Yes");
                    } else {
                        params.put("managedMode", "No");
                    }
                }
            }
        }

        // Grid parameter.
        MailAccount mailAccount = (MailAccount) AuthRegistry.getInstance().getAccount();
        // The current account must be a MailAccount or null, otherwise the cast throws. With no
        // account, the previous grid map is kept.
        if (mailAccount != null) {
            // A fresh map replaces the old one, so a map returned earlier by getGridParams is not
            // changed.
            gridParams = new HashMap<>();
            String tenant = mailAccount.getTenant();
            if(tenant != null && !tenant.isEmpty())
            gridParams.put("gridId", tenant);
        }
    }

    /**
     * Gets the grid parameter.
     *
     * @return grid parameters
     */
    public Map<String, Object> getGridParams() {
        // Returns the live map, not a copy.
        return gridParams;
    }

    /**
     * Gets the passed parameter.
     *
     * @return Request parameters
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
