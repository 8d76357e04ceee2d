/*
 * Delivers a result code and fetched messages keyed by string, with the next-page flag.
 */
package com.ixreto.email.callback;

import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;

import java.util.Map;

public interface MessageBatchCallback {

    void onBatchFetched(int result, Map<String, FetchMessageBatchResponse> messagesMap, boolean nextPage);

}
