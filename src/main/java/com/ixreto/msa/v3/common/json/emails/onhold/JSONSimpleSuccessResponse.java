/*
 * Read-only reply with a success flag (false when absent) and an id string.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONSimpleSuccessResponse {
    private boolean success;
    private String id;

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }
}
