/*
 * Builds the request body for listing the held messages of a mailbox. Both factories build the
 * same pagination metadata: a fixed page size of 100, a record start of 0, and a page token only
 * when a non-empty one is given. They differ only in whether a search-filter list goes into the
 * single data entry.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.msa.v3.common.json.meta.JSONRequestMetaData;
import com.ixreto.msa.v3.common.json.meta.JSONRequestPagination;

import java.util.ArrayList;
import java.util.List;

public class JSONAdminHoldMessageListRequest {
    private JSONRequestMetaData meta;
    private List<JSONAdminHoldMessageRequestData> data;

    public static JSONAdminHoldMessageListRequest makeGetHoldMessageListRequest(String pageToken, String mailbox, boolean admin) {
        JSONAdminHoldMessageListRequest request = new JSONAdminHoldMessageListRequest();
        JSONRequestMetaData requestData = new JSONRequestMetaData();
        JSONRequestPagination pagination = new JSONRequestPagination();
        // A null or empty token leaves the pagination token unset rather than sending an empty
        // string.
        if (pageToken != null && !pageToken.isEmpty()) {
            pagination.setPageToken(pageToken);
        }
        // Page size and start never change between calls, so moving past the first 100 records
        // depends on the page token, not on advancing recordStart.
        pagination.setPageSize(100L);
        pagination.setRecordStart(0L);
        requestData.setPagination(pagination);
        request.meta = requestData;
        request.data = new ArrayList<>(1);
        request.data.add(new JSONAdminHoldMessageRequestData(mailbox, admin));
        return request;
    }

    /**
     * Same as makeGetHoldMessageListRequest but also passes searchBy into the data entry. With a
     * null searchBy the entry matches the other factory's, since both leave the field null.
     */
    public static JSONAdminHoldMessageListRequest makeGetHoldMessageListRequestForSearchBy(String pageToken, String mailbox, boolean admin, List<JSONAdminSearchBy> searchBy) {
        JSONAdminHoldMessageListRequest request = new JSONAdminHoldMessageListRequest();
        JSONRequestMetaData requestData = new JSONRequestMetaData();
        JSONRequestPagination pagination = new JSONRequestPagination();
        if (pageToken != null && !pageToken.isEmpty()) {
            pagination.setPageToken(pageToken);
        }
        pagination.setPageSize(100L);
        pagination.setRecordStart(0L);
        requestData.setPagination(pagination);
        request.meta = requestData;
        request.data = new ArrayList<>(1);
        request.data.add(new JSONAdminHoldMessageRequestData(mailbox, admin, searchBy));
        return request;
    }
}
