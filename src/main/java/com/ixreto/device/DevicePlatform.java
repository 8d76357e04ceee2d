package com.ixreto.device;

// Device type and OS environment
public enum DevicePlatform {
    /**
     * Reordering constants changes their ordinal() values and anything that depends on them.
     */
    EAndroid,
    EBlackBerry10,
    EAndroidPro,
    EBlackBerry10Pro,
    EAndroidQA,
    EGood
}
