/*
 * One page of search results: total count, result items, partial-result flag, query duration and
 * paging links.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class SearchSummaryListResponse extends RestResponse {
    private int totalCount;
    private ArrayList<LinkResponse> paging;
    private ArrayList<EmailSummaryResponse> results;
    private boolean partialResult;
    private int queryDuration;

    public ArrayList<EmailSummaryResponse> getItems() {
        return results;
    }

    /**
     * Looks only at the first paging link and returns it when its name is exactly next; links
     * [prev, next] give null, as does a null or empty list.
     */
    public LinkResponse getPage() {
        if (paging != null && paging.size() != 0) {
            LinkResponse link = paging.get(0);
            if ((link != null) && (link.getName() != null) && (link.getName().compareTo("next") == 0)) {
                return link;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean getPartialResult() {
        return partialResult;
    }

    public int getQueryDuration() {
        return queryDuration;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
