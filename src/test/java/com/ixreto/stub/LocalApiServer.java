/*
 * Starts the port-443 API server at most once per test JVM. The first call readies the JDK's TLS
 * named groups and starts ApiServer; if the port is taken, it leaves a daemon thread waiting to
 * take the port over. A system property marks either outcome as done, so later calls from any
 * sandbox return at once.
 */
package com.ixreto.stub;

import java.net.BindException;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;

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
            loadNamedGroups();
            // The relative folder resolves against the working directory, so tests must run from
            // the project root.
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
        // This is set after a standby thread starts too, so a waiting takeover also counts as
        // started.
        System.setProperty(STARTED, "127.0.0.1:443");
    }

    /**
     * The JDK's TLS builds its table of named groups once, from the providers present at that
     * moment. Robolectric puts Conscrypt first, which rejects the binary-field curves and so breaks
     * the server's first handshake; the table is built here with Conscrypt set aside.
     */
    private static void loadNamedGroups() throws Exception {
        Provider[] providers = Security.getProviders();
        int position = 0;
        while (position < providers.length && !"Conscrypt".equals(providers[position].getName())) {
            position++;
        }
        if (position < providers.length) {
            Security.removeProvider("Conscrypt");
        }
        try {
            // A null loader means the bootstrap loader, and true forces the class's static setup
            // to run now, while Conscrypt is out.
            Class.forName("sun.security.ssl.NamedGroup", true, null);
        } finally {
            if (position < providers.length) {
                // Conscrypt goes back where it was: insertProviderAt counts from 1, so a provider
                // found at index 0 returns at position 1.
                Security.insertProviderAt(providers[position], position + 1);
            }
        }
    }

    private static void takeOver() {
        while (true) {
            try {
                ApiServer.start(Paths.get("stubs/server"), 443);
                return;
            } catch (BindException e) {
                try {
                    // Polls every 50 ms; an interrupt or any failure other than a busy port ends
                    // the wait silently.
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
