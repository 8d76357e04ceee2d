/*
 * Static constants copied from AppConstants at class load: a flag that is true only on the QA
 * platform, plus two interval durations.
 */
package com.ixreto.secure.text;

import com.ixreto.AppConstants;
import com.ixreto.device.DevicePlatform;

public class BuildFlags {

    final public static boolean isQaBuild = (AppConstants.platform == DevicePlatform.EAndroidQA);
    final public static long    oneHourInterval = AppConstants.oneHourDuration;
    final public static long    twentyFourHourInterval = AppConstants.twentyFourHourDuration;
}
