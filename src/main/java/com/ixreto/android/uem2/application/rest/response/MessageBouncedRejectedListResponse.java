/*
 * Holds one page of bounced or rejected messages, the overall total count and the paging links
 * returned with them.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

/**
 * {@link RestResponse}
 * Holds the response for fetching a list of bounced/rejected messages list
 */
public class MessageBouncedRejectedListResponse extends RestResponse {

    private int totalCount;
    private ArrayList<LinkResponse> paging;
    private ArrayList<MessageBouncedRejectedResponse> data;

    public MessageBouncedRejectedListResponse() {
        super();
    }

    public ArrayList<MessageBouncedRejectedResponse> getItems() {
        return data;
    }

    /**
     * Only the first paging entry is examined, and it is returned only when its name is exactly
     * "next"; otherwise the result is null. For paging [next] the link comes back, and for [prev,
     * next] the result is null.
     */
    public LinkResponse getPage() {
        if(paging == null || paging.size() == 0)
            return null;
        LinkResponse link = paging.get(0);
        if(link == null || link.getName() == null ||
                link.getName().compareTo("next") != 0)
            return null;
        return link;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
