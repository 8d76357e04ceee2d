/*
 * Holds one fetched message batch result in a process-wide enum singleton and fans it out to
 * registered listeners. setResult stores the pair, resets the consume counter and calls
 * onResultReady on each listener. Each consumeResult call raises the counter, and the stored
 * result is cleared once the counter equals the current number of listeners. notifyRefresh only
 * forwards onRefresh and leaves the result alone.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum BatchResultHolder {
    INSTANCE;
    /**
     * Number of consumeResult calls since the last setResult.
     */
    private static int count = 0;
    private static Set<BatchResultListener> listeners = new HashSet<>();
    private Pair<Integer, List<FetchMessageBatchResponse>> result;

    public static void addListener(BatchResultListener listener) {
        listeners.add(listener);
    }

    /**
     * Example: with 3 listeners, the first two calls return the pair and keep it, and the third
     * returns it and clears it. Later calls return null until setResult runs again. The comparison
     * uses the listener count at the time of each call.
     */
    public static Pair<Integer, List<FetchMessageBatchResponse>> consumeResult() {
        count++;
        Pair<Integer, List<FetchMessageBatchResponse>> tmp = INSTANCE.result;

        if(count == listeners.size()) {
            INSTANCE.result = null;
        }

        return tmp;
    }

    public static boolean hasResult() {
        return INSTANCE.result != null;
    }

    public static void notifyRefresh() {
        for (BatchResultListener listener : listeners) {
            listener.onRefresh();
        }
    }

    public static void removeListener(BatchResultListener listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static void setResult(Pair<Integer, List<FetchMessageBatchResponse>> result) {
        INSTANCE.result = result;
        // The counter is reset before listeners are notified, so listeners that consume
        // synchronously inside onResultReady count toward this result.
        count = 0;
        for (BatchResultListener listener : listeners) {
            listener.onResultReady();
        }
    }

    public interface BatchResultListener {
        void onRefresh();
        void onResultReady();
    }
}
