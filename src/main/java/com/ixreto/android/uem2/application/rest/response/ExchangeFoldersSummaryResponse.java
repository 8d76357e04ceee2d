package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

/**
 * {@link RestResponse}
 * Holds the response for fetching a list of message Exchange folders contents
 * Summary response when mailbox folders are zoomed in
 */
public class ExchangeFoldersSummaryResponse extends RestResponse {

    private ArrayList<ExchangeFoldersMessagesResponse> data;
    private int totalCount;

    public ExchangeFoldersSummaryResponse() {
        super();
    }

    /**
     * Returns the held list itself. It is null when data was never populated.
     */
    public ArrayList<ExchangeFoldersMessagesResponse> getItems() {
        return data;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * One line per item, each ending in "\n". Gives "" when data is null or empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if(data != null && !data.isEmpty()) {
            for(ExchangeFoldersMessagesResponse s : data) {
                sb.append(s.toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
