/*
 * Report-message result item with an id and a success value kept as a String, not a boolean.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONAdminOnHoldReportMessageReesponseData {
    private String id;
    private String success;

    public String getId() {
        return id;
    }

    public String getSuccess() {
        return success;
    }
}
