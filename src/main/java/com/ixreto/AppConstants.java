/*
 * Holds app-wide constants: two refresh intervals in milliseconds, read from RefreshIntervals by
 * key, and the platform, fixed to EAndroid, that Session checks when choosing its default pinlock
 * time.
 */
package com.ixreto;

import com.ixreto.device.DevicePlatform;
import com.ixreto.device.RefreshIntervals;

public final class AppConstants {
    // refresh timings
    public static final long oneHourDuration = RefreshIntervals.getIntervalMillis("1_hour");
    public static final long twentyFourHourDuration = RefreshIntervals.getFallbackIntervalMillis("24_hours");

    public static final DevicePlatform platform = DevicePlatform.EAndroid;

}
