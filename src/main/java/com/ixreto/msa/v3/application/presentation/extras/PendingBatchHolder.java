/*
 * Passes a list of fetched message batches between components through a process-wide enum
 * singleton slot, which a producer fills and a consumer empties once.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;

import java.util.List;

public enum PendingBatchHolder
{
    INSTANCE;

    private List<FetchMessageBatchResponse> pendingBatches;

    public static List<FetchMessageBatchResponse> takePendingBatches() {
        List<FetchMessageBatchResponse> batches = INSTANCE.pendingBatches;
        // The slot is cleared before returning, so each stored list is handed out once; a later
        // call returns null until the slot is set again.
        INSTANCE.pendingBatches = null;
        return batches;
    }

    public static boolean hasPendingBatches() {
        return INSTANCE.pendingBatches != null;
    }

    public static void setPendingBatches(List<FetchMessageBatchResponse> batches) {
        INSTANCE.pendingBatches = batches;
    }
}
