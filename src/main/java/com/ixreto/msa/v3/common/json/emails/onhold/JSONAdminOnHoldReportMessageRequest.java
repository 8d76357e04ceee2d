/*
 * Builds a report request for one held message: makeReportMessageRequest stores the id and report
 * type in a single-element data list and does not check the type string.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.ArrayList;
import java.util.List;

public class JSONAdminOnHoldReportMessageRequest {
    private List<JSONAdminOnHoldReportMessageRequestData> data;

    public static JSONAdminOnHoldReportMessageRequest makeReportMessageRequest(String id, String type) {
        JSONAdminOnHoldReportMessageRequest request = new JSONAdminOnHoldReportMessageRequest();
        request.data = new ArrayList<>(1);
        request.data.add(new JSONAdminOnHoldReportMessageRequestData(id, type));
        return request;
    }
}
