/*
 * Builds the request body for reporting one message: makeRequest wraps the given id in a
 * single-element data list, and it is the only code that fills the field.
 */
package com.ixreto.msa.v3.common.json.emails;

import com.ixreto.msa.v3.common.json.emails.onhold.JSONSimpleIdRequest;

import java.util.ArrayList;
import java.util.List;

public class JSONReportMessageRequest {
    private List<JSONSimpleIdRequest> data;

    public static JSONReportMessageRequest makeRequest(String id) {
        JSONReportMessageRequest request = new JSONReportMessageRequest();
        request.data = new ArrayList<>(1);
        request.data.add(new JSONSimpleIdRequest(id));
        return request;
    }
}
