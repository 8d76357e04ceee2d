/*
 * Declares the heartbeat lookup a(tag) and its result enum, whose constants carry fixed codes 0 to
 * 3, read back through a().
 */
package com.google.firebase.k;

public interface f {
    enum a {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int u0;

        private a(int value) {
            this.u0 = value;
        }

        public int a() {
            return u0;
        }
    }

    a a(String heartbeatTag);
}
