/*
 * Builds the get-info request for one held message: a single data entry whose id is the argument
 * and whose content and image flags use the entry's constructor defaults.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.ArrayList;
import java.util.List;

public class JSONAdminOnHoldGetInfoRequest {
    private List<JSONAdminOnHoldGetInfoRequestData> data;

    public static JSONAdminOnHoldGetInfoRequest makeGetInfoRequest(String id) {
        JSONAdminOnHoldGetInfoRequest request = new JSONAdminOnHoldGetInfoRequest();
        request.data = new ArrayList<>(1);
        request.data.add(new JSONAdminOnHoldGetInfoRequestData(id));
        return request;
    }

}
