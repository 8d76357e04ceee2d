/*
 * Base class whose onDismiss does nothing unless a subclass overrides it.
 */
package com.ixreto.pinlock.view;

public abstract class BaseListener {

    public void onDismiss() {

    }
}
