package com.google.firebase.n;

public final class f {
    // null when the Kotlin runtime is not on the classpath
    public static String a() {
        // The class is resolved only when this line runs, so a missing runtime surfaces here.
        try {
            return kotlin.d_2.f.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
