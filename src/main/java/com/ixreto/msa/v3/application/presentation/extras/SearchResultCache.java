/*
 * Holds search results in a process-wide enum singleton and hands them out once: email summaries,
 * message batches keyed by string, and a SeenMessageTracker token. takeResultsInto returns both
 * collections as a pair, passes the token out through an optional array, and clears all three
 * fields together.
 */
package com.ixreto.msa.v3.application.presentation.extras;

import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.email.list.SeenMessageTracker;

import java.util.List;
import java.util.Map;

public enum SearchResultCache
{
    INSTANCE;

    private List<EmailSummaryResponse> cachedSummaries;

    private Map<String, FetchMessageBatchResponse> cachedMessageBatches;

    private SeenMessageTracker pendingToken;

    public static Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> takeResults() {
        return takeResultsInto(null);
    }

    public static Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> takeResultsInto(
            SeenMessageTracker[] outToken) {
        SearchResultCache self = INSTANCE;
        Pair<List<EmailSummaryResponse>, Map<String, FetchMessageBatchResponse>> result =
                new Pair<>(self.cachedSummaries, self.cachedMessageBatches);
        SeenMessageTracker token = self.pendingToken;
        // The caller gets the token only when it passes an array of at least one element; with
        // null, as takeResults passes, the token is dropped but still cleared.
        if (outToken != null && outToken.length >= 1) {
            outToken[0] = token;
        }
        self.cachedSummaries = null;
        self.cachedMessageBatches = null;
        self.pendingToken = null;
        return result;
    }

    public static boolean hasResults() {
        // Both collections must be non-null and non-empty, whereas takeResults returns whatever is
        // stored, nulls included.
        return INSTANCE.cachedSummaries != null
                && INSTANCE.cachedSummaries.size() > 0
                && INSTANCE.cachedMessageBatches != null
                && INSTANCE.cachedMessageBatches.size() > 0;
    }
}
