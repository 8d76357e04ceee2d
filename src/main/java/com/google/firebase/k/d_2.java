/*
 * Reports, for a tag, whether a heartbeat was stored for that SDK tag, globally, for both or for
 * neither, by asking the g object reached through provider b at the current time. The static b()
 * registers a component for interface f with dependencies on Context and e_2, and its factory
 * calls the private constructor. That constructor wraps the call g.a(context) in a w and builds a
 * one-thread executor before delegating to the package-private constructor, which only stores its
 * three arguments. Both heartbeat checks in a() share one timestamp.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.w;
import com.google.firebase.l.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2
        implements f {

    private b_2<g> b;

    private final Set<e_2> c;

    private final Executor d;

    private d_2(Context context, Set<e_2> sdkHeartbeats) {
        // Core size 0, maximum 1 and an unbounded queue mean at most one thread, made by a_4, runs
        // queued tasks; that thread may end after 30 idle seconds.
        this(new w(() -> g.a(context)),
                sdkHeartbeats,
                new ThreadPoolExecutor(
                        /* corePoolSize= */ 0,
                        /* maximumPoolSize= */ 1,
                        /* keepAliveTime= */ 30,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(), a_4));
    }

    /**
     * Every thread this factory creates gets the same name, "heartbeat-information-executor".
     */
    private static final ThreadFactory a_4 =
            (runnable) -> new Thread(runnable, "heartbeat-information-executor");

    /**
     * Declares dependencies on Context and on e_2, and builds d_2 from container.a(Context.class)
     * and container.b(e_2.class) when the component is requested.
     */
    public static n<f> b() {
        return n.a(f.class)
                .b(u.i(Context.class))
                .b(u.j(e_2.class))
                .e(container -> {
                    return new d_2(
                            container.a(Context.class), container.b(e_2.class));
                })
                .c();
    }

    /**
     * Returns the heartbeat code for the given tag, combining the SDK and the global heartbeat state.
     */
    @Override
    public f.a a(String heartbeatTag) {
        // The time is read once and passed to both checks, so the SDK and global answers refer to
        // the same instant.
        long currentMillis = System.currentTimeMillis();
        boolean storedSdkHeartbeat =
                b.get().d(heartbeatTag, currentMillis);
        boolean storedGlobalHeartbeat =
                b.get().c(currentMillis);
        // The two booleans map to four results: both true gives COMBINED, only the global one
        // gives GLOBAL, only the SDK one gives SDK, and neither gives NONE.
        if (storedSdkHeartbeat && storedGlobalHeartbeat) {
            return f.a.COMBINED;
        } else if (storedGlobalHeartbeat) {
            return f.a.GLOBAL;
        } else if (storedSdkHeartbeat) {
            return f.a.SDK;
        }
        return f.a.NONE;
    }

    /**
     * Takes the provider, set and executor directly; the Context-based constructor delegates here.
     */
    d_2(
            b_2<g> heartbeatProvider,
            Set<e_2> sdkHeartbeats,
            Executor executor) {
        this.b = heartbeatProvider;
        this.c = sdkHeartbeats;
        this.d = executor;
    }

}
