/*
 * Lets a holder read the selection mode and carry the selection across recreation: the Bundle
 * returned by saveInstanceState is later passed back to restoreInstanceState.
 */
package com.ixreto.msa.v3.application.gui.view.util.adapter;

import android.os.Bundle;

/**
 * A list adapter that keeps a selection: 1 marks a single (opened) row, 2 several rows, 3 a row
 * opened by a swipe.
 */
public interface SelectableListAdapter {

    int getSelectionMode();

    Bundle saveInstanceState();

    void restoreInstanceState(Bundle state);
}
