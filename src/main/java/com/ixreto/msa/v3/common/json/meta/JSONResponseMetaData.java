/*
 * Reply metadata with an integer status (0 when absent) and pagination. Only pagination has a
 * setter.
 */
package com.ixreto.msa.v3.common.json.meta;

public class JSONResponseMetaData {
    private int status;
    private JSONResponsePagination pagination;

    public JSONResponsePagination getPagination() {
        return pagination;
    }

    public int getStatus() {
        return status;
    }

    public void setPagination(JSONResponsePagination pagination) {
        this.pagination = pagination;
    }
}
