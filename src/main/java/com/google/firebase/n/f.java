package com.google.firebase.n;

public final class f {
    // null when the Kotlin runtime is not on the classpath
    public static String a() {
        // The class is resolved only when this line runs, so a missing runtime surfaces here.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
