/*
 * Sets the process-wide default locale, then writes the same locale into the context's resource
 * configuration and applies it, so later Locale.getDefault calls and resource lookups through this
 * context both follow it.
 */
package com.ixreto.account.database.crypto;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the default locale and the context's resources to the given locale (used around key
 * pair generation, which fails under some locales).
 */
public final class LocaleHelper {

    public static void setLocale(Locale locale, Context context) {
        // This changes the default for the whole process, not only for the given context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
