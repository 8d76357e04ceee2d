package com.ixreto.keyboard;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

/**
 * Returns app restrictions for managed mode
 */
public class RestrictionsHelper {

    /**
     * Returns the string restriction for the given key if it exists in managed configuration.
     */
    public static String getRestriction(Context context, String key) {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        // Returns null when the service is unavailable or the key is absent. Bundle.getString also
        // gives null for a non-string value.
        if (restrictionsManager != null) {
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            if (!restrictions.containsKey(key)) {
                return null;
            }
            return restrictions.getString(key);
        }
        return null;
    }

}
