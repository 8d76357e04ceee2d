/*
 * Client-built paging parameters for a request: start record, page size and page token. The
 * numbers default to 0 and the token to null until the setters are called.
 */
package com.ixreto.msa.v3.common.json.meta;

public class JSONRequestPagination {
    private long recordStart;
    private long pageSize;
    private String pageToken;

    public long getPageSize() {
        return pageSize;
    }

    public String getPageToken() {
        return pageToken;
    }

    public long getRecordStart() {
        return recordStart;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }

    public void setRecordStart(long recordStart) {
        this.recordStart = recordStart;
    }
}
