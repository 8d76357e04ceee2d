package com.ixreto.msa.v3.application.presentation.extras;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Information about the device we are running on.
 */
public class DeviceInfo {

    /**
     * Most recently set screen mode.
     */
    private static int screenMode = -1;
    /**
     * Singleton.
     */
    private static DeviceInfo instance;
    /**
     * True if screen is set for Tablet.
     */
    private boolean tablet = false;

    /**
     * Private singleton constructor.
     */
    private DeviceInfo() {

    }

    /**
     * Return singleton instance of DeviceInfo class.
     *
     * @return DeviceInfo instance.
     */
    public static DeviceInfo getInstance() {
        // Created lazily on the first call; every caller then shares this one instance.
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * Sets tablet or phone mode depending on whether the given view
     * is present in the activity.
     */
    public void detectTabletLayout(Context context, int principalId) {
        // The context must be an Activity, or the cast throws. Mode 2 (tablet) is set when the
        // view with principalId exists in the current layout; otherwise mode 1 (phone) is set.
        if (((Activity) context).findViewById(principalId) != null) {
            // This is a tablet.
            DeviceInfo.getInstance().setTabletMode(2);
        } else {
            // This is a phone.
            DeviceInfo.getInstance().setTabletMode(1);
        }
    }

    /**
     * Return string of currently set OS version.
     *
     * @return OS Version as a string.
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Return string with current Locale Tag.
     *
     * @return Locale tag.
     */
    public String getLocaleTag(Context context) {
        // String.valueOf turns a null locale into "null" instead of throwing.
        return String.valueOf(context.getResources().getConfiguration().locale);
    }

    /**
     * Return string with current Locale Tag. (By API N)
     *
     * @return Locale tag.
     */
    public String getPrimaryLocale(Context context) {
        // getLocales needs API 24 or later. Index 0 is the user's first preferred locale.
        return String.valueOf(context.getResources().getConfiguration().getLocales().get(0));
    }

    /**
     * Returns the device type "Phone" or "Tablet"
     */
    public String getDeviceType() {
        boolean tablet;
        tablet = isTablet();
        // Reflects only the last setTabletMode value. This stays "Phone" until a tablet mode of 2
        // is set.
        return tablet ? "Tablet" : "Phone";
    }

    /**
     * Returns the device model name.
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    public int getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // For a null or finishing activity the metrics are never filled, and the freshly
        // constructed DisplayMetrics value is returned. getRealMetrics includes the area taken by
        // system decorations.
        if (activity != null && !activity.isFinishing())
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * Checks if the device is equipped with biometric ID scanner, supporting Android Fingerprint API.
     * @param context current context
     * @return true if device supports Android Fingerprint API
     */
    public boolean hasFingerprintSupport(Context context) {
        FingerprintManager mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        // The permission is checked first, so the fingerprint manager is never queried without
        // USE_FINGERPRINT.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (mFingerprintManager == null) {
            return false;
        }
        // Requires both detected hardware and at least one enrolled fingerprint.
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Method determining whether device is operating under low memory conditions.
     *
     * @param activity current activity
     * @return true if under low memory condition
     */
    public boolean isLowMemory(Activity activity) {
        // A null or finishing activity is reported as not low on memory.
        if (activity != null && !activity.isFinishing()) {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.lowMemory;
        } else return false;
    }

    /**
     * Method used to determine whether Portrait or Landscape screen orientation is used.
     *
     * @param activity - current activity
     * @return true if height > width
     */
    public boolean isPortrait(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float ratio = (float) height / (float) width;
        return ratio > 1;

    }

    /**
     * Return the most recently set tablet mode.
     *
     * @return most recently set tablet mode.
     */
    public boolean isTablet() {
        return tablet;
    }

    /**
     * Sets tablet or phone mode.
     *
     * @param tabletMode - 1 for phone, 2 for tablet; other values are ignored
     */
    public void setTabletMode(int tabletMode) {
        // Values other than 1 and 2 leave the current mode unchanged.
        if (tabletMode == 1) {
            tablet = false;
        } else if (tabletMode == 2) {
            tablet = true;
        }
    }

    /**
     * Stores the given screen mode.
     *
     * @param mode - screen mode used
     */
    public void setScreenMode(int mode) {
        // screenMode is static, so it is shared by all instances. It stays at -1 until first set.
        DeviceInfo.screenMode = mode;
    }
}
