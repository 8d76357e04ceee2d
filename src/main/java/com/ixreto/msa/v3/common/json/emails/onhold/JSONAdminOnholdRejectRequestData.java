/*
 * Reject data entry that adds a fixed reason and the caller's notify flag to the id it inherits.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONAdminOnholdRejectRequestData extends JSONSimpleIdRequest {
    private String reason = "inappropriate_communication";
    private boolean notify;

    public JSONAdminOnholdRejectRequestData(String id, boolean notify) {
        super(id);
        this.notify = notify;
    }
}
