/*
 * Turns a secure-message policy list response into a PolicySection and saves or restores that
 * response as JSON. get builds one PolicyItem per response entry and asks the PolicyContext for
 * each item's details text. It passes -1 as the section's remove resource. equals and hashCode
 * depend only on the response, not on the helper.
 */
package com.ixreto.android.uem2.application.utils;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SecureMessagePolicyListResponse;
import com.ixreto.android.uem2.application.rest.response.SecureMessagePolicyResponse;

import java.util.ArrayList;

public class SecureMessagePolicies extends DataSource
{

    public SecureMessagePolicies(PolicyContext context) {
        helper = context;
    }

    private SecureMessagePolicyListResponse response;

    private PolicyContext helper;

    @Override
    public PolicySection get() {
        // A null response, a null policy list or an empty list yields a section with an empty item
        // list, never a null list.
        ArrayList<PolicyItem> items = new ArrayList<>();
        if(response != null && response.policies!= null && !response.policies.isEmpty())
        {
            for(SecureMessagePolicyResponse resp: response.policies)
            {
                // helper formats the details text, so it must be non-null whenever the response
                // holds policies.
                items.add(new PolicyItem(resp.id, resp.description, helper.formatSecurePolicy(resp)));
            }
        }
        return new PolicySection(R.string.secure_message_title, R.string.default_message_policy, -1, items);
    }

    public void setResponse(SecureMessagePolicyListResponse response) {
        this.response = response;
    }

    public String toJson()
    {
        return JsonHelper.toJson2(response);
    }

    @Override
    public boolean equals(Object object)
    {
        if(this == object) return true;
        if(object == null || SecureMessagePolicies.class != object.getClass()) return false;

        SecureMessagePolicies that = (SecureMessagePolicies) object;

        return response != null ? response.equals(that.response) : that.response == null;
    }

    @Override
    public int hashCode() {
        return response != null ? response.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        if(response == null)
        {
            return "SecureMessagePolicies response is null";
        }
        StringBuilder builder = new StringBuilder();
        for(SecureMessagePolicyResponse resp: response.policies)
        {
            builder.append(resp.toString()).append("\n");
        }
        return builder.toString();
    }

    /**
     * Restores the response from JSON such as toJson produces, and keeps the given context for
     * formatting details in get.
     */
    public SecureMessagePolicies(String json, PolicyContext context)
    {
        this.response = JsonHelper.fromJson2(json, SecureMessagePolicyListResponse.class);
        helper = context;
    }
}
