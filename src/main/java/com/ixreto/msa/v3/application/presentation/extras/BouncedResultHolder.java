/*
 * Holds one bounced or rejected message result in a process-wide enum singleton and hands it to
 * registered listeners. setResult stores the pair, resets the counter and notifies every listener.
 * consumeResult returns the pair and clears it once the number of calls since the last setResult
 * equals the listener count.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum BouncedResultHolder {
    INSTANCE;
    private static int count = 0;
    private static Set<BouncedResultListener> listeners = new HashSet<>();
    private Pair<Integer, List<MessageBouncedRejectedResponse>> result;

    public static void addListener(BouncedResultListener listener) {
        listeners.add(listener);
    }

    /**
     * Example: with 2 listeners, the first call returns the pair and keeps it, the second returns
     * it and clears it, and a third returns null.
     */
    public static Pair<Integer, List<MessageBouncedRejectedResponse>> consumeResult() {
        count++;
        Pair<Integer, List<MessageBouncedRejectedResponse>> tmp = INSTANCE.result;

        if(count == listeners.size()) {
            INSTANCE.result = null;
        }

        return tmp;
    }

    public static boolean hasResult() {
        return INSTANCE.result != null;
    }

    /**
     * Removing a listener that is not registered has no effect.
     */
    public static void removeListener(BouncedResultListener listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static void setResult(Pair<Integer, List<MessageBouncedRejectedResponse>> result) {
        INSTANCE.result = result;
        count = 0;
        for (BouncedResultListener listener : listeners) {
            listener.onResultReady();
        }
    }

    public interface BouncedResultListener {
        void onResultReady();
    }
}
