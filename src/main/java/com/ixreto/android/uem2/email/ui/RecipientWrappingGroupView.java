/*
 * Lays out To or Cc recipients in horizontal wrapped rows, passing the value 4 on to
 * WrappingViewGroup, and keeps the controller that fills it. Its static flag is one value shared
 * by every recipient row, flipped by toggleExpanded and read by isExpanded. It starts collapsed
 * and does not affect the attachment row.
 */
package com.ixreto.android.uem2.email.ui;

import android.content.Context;

import com.ixreto.android.uem2.application.ui.WrappingViewGroup;

/**
 * Wrapping row of To or Cc recipients. Whether the recipient rows are expanded is kept here for
 * the whole process, so the next message opens the same way.
 */
public class RecipientWrappingGroupView extends WrappingViewGroup {

    private static boolean expanded = false;

    protected final WrappingGroupController controller;

    public RecipientWrappingGroupView(Context context, WrappingGroupController controller) {
        super(context, Orientation.E_HORIZONTAL, 4);
        this.controller = controller;
    }

    public static void toggleExpanded() {
        // Flips the flag for every recipient row at once.
        expanded = !expanded;
    }

    public static boolean isExpanded() {
        return expanded;
    }
}
