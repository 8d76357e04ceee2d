/*
 * Builds a release request with one id entry per element of the given set, in iteration order. An
 * empty set gives an empty list, and a null set throws at ids.size().
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JSONAdminOnHoldReleaseRequest {
    private List<JSONSimpleIdRequest> data;

    public static JSONAdminOnHoldReleaseRequest makeAdminHeldRequest(Set<String> ids) {
        JSONAdminOnHoldReleaseRequest request = new JSONAdminOnHoldReleaseRequest();
        request.data = new ArrayList<>(ids.size());
        for (String id : ids) {
            request.data.add(new JSONSimpleIdRequest(id));
        }
        return request;
    }
}
