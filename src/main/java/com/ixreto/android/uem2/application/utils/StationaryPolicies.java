/*
 * Turns a stationary policy list response into a PolicySection with title, default and remove
 * resource ids, and saves or restores that response as JSON. Unlike the secure-message policies it
 * needs no context, and each item gets an empty details string. equals and hashCode compare only
 * the response.
 */
package com.ixreto.android.uem2.application.utils;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.PolicyResponse;
import com.ixreto.android.uem2.application.rest.response.StationaryPolicyListResponse;

import java.util.ArrayList;

public class StationaryPolicies
        extends DataSource
{
    private StationaryPolicyListResponse response;

    @Override
    public PolicySection get()
    {
        ArrayList<PolicyItem> items = new ArrayList<>();
        // A null response, a null list or an empty list yields a section with an empty item list.
        if(response != null && response.policyResponse!= null && !response.policyResponse.isEmpty())
        {
            for(PolicyResponse resp: response.policyResponse)
            {
                items.add(new PolicyItem(resp.id, resp.description, ""));
            }
        }
        return new PolicySection(R.string.stationary_title, R.string.default_stationary_policy, R.string.remove_stationary_policy, items);
    }

    public void setResponse(StationaryPolicyListResponse response) {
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
        if(object == null || StationaryPolicies.class != object.getClass()) return false;

        StationaryPolicies that = (StationaryPolicies) object;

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
            return "StationaryPolicies response is null";
        }
        StringBuilder builder = new StringBuilder();
        for(PolicyResponse resp: response.policyResponse)
        {
            builder.append(resp.toString()).append("\n");
        }
        // The customer code comes after the per-policy lines, so it ends the text with no trailing
        // newline.
        builder.append(response.customerCode);
        return builder.toString();
    }

    /**
     * Restores the response from JSON such as toJson produces.
     */
    public StationaryPolicies(String json)
    {
        this.response = JsonHelper.fromJson2(json, StationaryPolicyListResponse.class);
    }

    /**
     * Leaves response null until setResponse is called, so get returns an empty section meanwhile.
     */
    public StationaryPolicies()
    {

    }
}
