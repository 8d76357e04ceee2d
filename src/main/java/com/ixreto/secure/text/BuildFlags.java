package com.ixreto.secure.text;

import com.ixreto.AppConstants;
import com.ixreto.device.DevicePlatform;

public class BuildFlags {

    final public static boolean isQaBuild = (AppConstants.platform == DevicePlatform.EAndroidQA);
    final public static long    firstFlag = AppConstants.oneHourDuration;
    final public static long    secondFlag = AppConstants.twentyFourHourDuration;
}
