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
            // Another JVM on this machine serves it (a README start, or a parallel build): use that
            // one, and take the port over once it ends.
            Thread t = new Thread(LocalApiServer::takeOver, "api-server-standby");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            throw new IllegalStateException("API server did not start", e);
        }
        System.setProperty(STARTED, "127.0.0.1:443");
    }

    private static void takeOver() {
        while (true) {
            try {
                ApiServer.start(Paths.get("stubs/server"), 443);
                return;
            } catch (BindException e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException stop) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        }
    }
}
