/*
 * Callback that receives an integer results length when the index changes.
 */
package com.ixreto.i.c.a.a.a.a.callbacks;

public interface PageIndexListener {
    void onIndexChanged(int resultsLength);
}
