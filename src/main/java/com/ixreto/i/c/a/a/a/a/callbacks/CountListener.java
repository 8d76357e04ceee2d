/*
 * Callback that receives a single integer count through onCount.
 */
package com.ixreto.i.c.a.a.a.a.callbacks;

public interface CountListener {
    void onCount(int count);
}
