package com.ixreto.android.uem2.application.ui;

import android.view.View;

/**
 * Listener for selection changes on a view.
 */
public interface SelectionListener {
    /**
     * User modified selection on given view
     */
    void onSelectionChanged(View view, boolean selected);
}
