/*
 * Declares a root check plus a warning dialog and a query for whether it was accepted.
 */
package com.ixreto.security;

import android.content.Context;
import android.content.DialogInterface;

public interface RootChecker {
    void showRootWarning(DialogInterface.OnClickListener listener, Context context);
    boolean hasAcceptedRootWarning(Context context);
    boolean isRooted();
}
