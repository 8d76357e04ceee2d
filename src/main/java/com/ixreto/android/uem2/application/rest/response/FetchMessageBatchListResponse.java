package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

/**
 * {@link RestResponse}
 * Holds the response for fetching a list of messages with content in one batch call
 */
public class FetchMessageBatchListResponse extends RestResponse {

    private ArrayList<FetchMessageBatchResponse> data;

    public FetchMessageBatchListResponse() {
        super();
    }

    /**
     * Returns the held list itself, not a copy. It is null when never populated.
     */
    public ArrayList<FetchMessageBatchResponse> getItems() {
        return data;
    }
}
