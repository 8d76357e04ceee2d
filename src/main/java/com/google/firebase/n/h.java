/*
 * Builds components of type g from a name and a version. a() uses a fixed version string, while
 * b() computes the version when the component is created, by passing the container's Context to
 * the given extractor.
 */
package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

public class h {
    public static n<?> a(String name, String version){
        return n.g(g.a(name, version), g.class);
    }

    public static n<?> b(String name, a<Context> extractor){
        return n.h(g.class).b(u.i(Context.class))
                .e(cons -> g.a(name, extractor.a(cons.a(Context.class))))
                .c();
    }

    public interface a<T>{
        String a(T input);
    }
}
