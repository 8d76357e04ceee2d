package com.ixreto.device;

/**
 * RefreshIntervals Helper
 */
public final class RefreshIntervals {

    // Maps an interval token to milliseconds; one hour when the token is unknown.
    public static final long getIntervalMillis(String token) {
        // The default of 3,600,000 ms covers null, empty and unrecognised tokens.
        long result = 60 * 60 * 1000L;

        if (token != null && token.length() > 0) {
            // Matching is exact and case-sensitive, so "5_MINUTES" gets the default.
            if ("5_minutes".equals(token)) {
                result = 5 * 60 * 1000L;
            } else if ("15_minutes".equals(token)) {
                result = 15 * 60 * 1000L;
            } else if ("1_hour".equals(token)) {
                // one hour is already the default
            }
        }
        return result;
    }

    // Maps an interval token to milliseconds; one day when the token is unknown.
    public static final long getFallbackIntervalMillis(String token) {
        // The default here is 86,400,000 ms. "15_minutes" is not listed, so it also gets one day.
        long result = 24 * 60 * 60 * 1000L;

        if (token != null && token.length() > 0) {
            if ("5_minutes".equals(token)) {
                result = 5 * 60 * 1000L;
            } else if ("1_hour".equals(token)) {
                result = 60 * 60 * 1000L;
            }
        }
        return result;
    }
}
