/*
 * Starts Firebase through the provider declared in the manifest, then feeds Crashlytics a key, a
 * log line and an exception. There are no assertions: the test passes as long as none of these
 * calls throws without a network.
 */
package com.ixreto.core.compat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's crash reporting as the manifest and resources configure it: the manifest's Firebase
 * provider starts Firebase (the host's part, which Robolectric leaves to the test), then
 * Crashlytics takes keys, log lines and exceptions without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void crashlyticsTakesKeysLogsAndExceptions() {
        // The provider's create runs its onCreate, which sets up Firebase from the app's
        // resources; FirebaseCrashlytics.getInstance needs that to have happened first.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("platform", "android");
        crashlytics.log("attachment download failed");
        crashlytics.recordException(new IllegalStateException("attachment download failed"));
    }
}
