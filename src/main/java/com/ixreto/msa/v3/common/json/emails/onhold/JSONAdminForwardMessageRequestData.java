/*
 * Wraps one forward request in a single-element data list to form the admin forward body; the
 * request is built from an EmailMessage by JSONForwardMessageRequest.build.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.android.uem2.application.containers.EmailMessage;

import java.util.ArrayList;
import java.util.List;

public class JSONAdminForwardMessageRequestData {
    private List<JSONForwardMessageRequest> data;

    public static JSONAdminForwardMessageRequestData makeRequest(EmailMessage message) {
        JSONAdminForwardMessageRequestData request = new JSONAdminForwardMessageRequestData();
        request.data = new ArrayList<>();
        // A null message throws inside build, which calls message.getTos() before any null check.
        request.data.add(JSONForwardMessageRequest.build(message));
        return request;
    }

}
