/*
 * Data entry for a report request, holding the message id and report type exactly as passed in.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONAdminOnHoldReportMessageRequestData {
    private String id;
    private String type;

    public JSONAdminOnHoldReportMessageRequestData(String id, String type) {
        this.id = id;
        this.type = type;
    }
}
