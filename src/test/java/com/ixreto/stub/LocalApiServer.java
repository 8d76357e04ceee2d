package com.ixreto.stub;

import java.net.BindException;
import java.nio.file.Paths;

/**
 * Starts the stand-in API server of stubs/server once per test JVM on 127.0.0.1:443 (binding 443
 * needs root, as CI and the build machine run). The app's host names reach it through the hosts
 * file and trust store that surefire's argLine names. A server already listening there (started by
 * the README command) is used as it is.
 */
public final class LocalApiServer {
    private static final String STARTED = "ixreto.api.server";

    private LocalApiServer() {
    }

    public static synchronized void start() {
        // A system property, not a static field: each Robolectric sandbox loads this class anew.
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            ApiServer.start(Paths.get("stubs/server"), 443);
        } catch (BindException e) {
            // already running
        } catch (Exception e) {
            throw new IllegalStateException("API server did not start", e);
        }
        System.setProperty(STARTED, "127.0.0.1:443");
    }
}
