/*
 * Request metadata that the client fills in; it currently holds only pagination, which stays null
 * until set.
 */
package com.ixreto.msa.v3.common.json.meta;

public class JSONRequestMetaData {
    private JSONRequestPagination pagination;

    public JSONRequestPagination getPagination() {
        return pagination;
    }

    public void setPagination(JSONRequestPagination pagination) {
        this.pagination = pagination;
    }
}
