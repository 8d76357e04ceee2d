/*
 * Gson target for a list of secure message policies read from the data key, defaulting to an empty
 * list.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SecureMessagePolicyListResponse extends AbstractPoliciesResponse {
    @Expose
    @SerializedName("data")
    public List<SecureMessagePolicyResponse> policies = new ArrayList<>();


    /**
     * Equality and hash depend only on policies, compared element by element through List.equals
     * and each policy's own equals; inherited state is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SecureMessagePolicyListResponse that = (SecureMessagePolicyListResponse) o;
        return policies != null ? policies.equals(that.policies) : that.policies == null;
    }

    @Override
    public int hashCode() {
        return policies != null ? policies.hashCode() : 0;
    }
}
