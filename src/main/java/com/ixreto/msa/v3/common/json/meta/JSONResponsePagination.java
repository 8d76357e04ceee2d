/*
 * Read-only reply paging with next and pageSize as strings; pageSize is text here, unlike the
 * numeric request field.
 */
package com.ixreto.msa.v3.common.json.meta;

public class JSONResponsePagination {
    private String next;
    private String pageSize;

    public String getNext() {
        return next;
    }

    public String getPageSize() {
        return pageSize;
    }
}
