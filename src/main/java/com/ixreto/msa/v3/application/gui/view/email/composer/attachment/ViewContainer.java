/*
 * Anything that accepts a View to add as a child.
 */
package com.ixreto.msa.v3.application.gui.view.email.composer.attachment;

import android.view.View;

public interface ViewContainer {
    void addView(View view);
}
