/*
 * Builds a reject request with one entry per id in the set, each carrying the same notify flag. An
 * empty set gives an empty list, and a null set throws at ids.size().
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JSONAdminOnHoldRejectRequest {
    private List<JSONAdminOnholdRejectRequestData> data;

    public static JSONAdminOnHoldRejectRequest makeAdminHeldRejectRequest(Set<String> ids, boolean notify) {
        JSONAdminOnHoldRejectRequest request = new JSONAdminOnHoldRejectRequest();
        request.data = new ArrayList<>(ids.size());
        for (String id : ids) {
            request.data.add(new JSONAdminOnholdRejectRequestData(id, notify));
        }
        return request;
    }
}
