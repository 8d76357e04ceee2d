/*
 * Holds a list of document conversion policies parsed from JSON with Gson, and presents them as a
 * PolicySection of PolicyItems under fixed title, default and removal string resources. The list
 * comes from either the JSON constructor or setDocumentConversionPolicies. Until one of them sets
 * it, the list is null and get() yields a section with no items. toJson, equals and hashCode all
 * work from that one response object.
 */
package com.ixreto.android.uem2.application.utils;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.DocumentConversionPolicyListResponse;
import com.ixreto.android.uem2.application.rest.response.PolicyResponse;

import java.util.ArrayList;
import java.util.List;

public class DocumentConversionPolicy extends DataSource {

    private DocumentConversionPolicyListResponse documentConversionPolicies;


    public DocumentConversionPolicy() {

    }

    /**
     * Gson returns null for a null or empty JSON string, which leaves the list null and makes
     * get() produce an empty section.
     */
    public DocumentConversionPolicy(String jsonDocumentConversionPolicies) {
        documentConversionPolicies = JsonHelper.fromJson2(jsonDocumentConversionPolicies, DocumentConversionPolicyListResponse.class);
    }

    @Override
    public PolicySection get() {
        List<PolicyItem> policies = new ArrayList<>();
        if(documentConversionPolicies != null) {
            if(documentConversionPolicies.policyResponse != null && !documentConversionPolicies.policyResponse.isEmpty()) {
                for (PolicyResponse response : documentConversionPolicies.policyResponse) {
                    // Each response becomes one item carrying its id, its description and an empty
                    // third value, in response order.
                    policies.add(new PolicyItem(response.id, response.description, ""));
                }
            }
        }

        return new PolicySection(R.string.document_conversion_title, R.string.default_document_conversion_policy, R.string.remove_document_conversion_policy, policies);
    }

    public void setDocumentConversionPolicies(DocumentConversionPolicyListResponse documentConversionPolicies) {
        this.documentConversionPolicies = documentConversionPolicies;
    }

    public String toJson() {
        return JsonHelper.toJson2(documentConversionPolicies);
    }


    @Override
    public boolean equals(Object object) {

        if (this == object) return true;
        // Requires an exact class match, so a subclass instance never equals this one.
        if (object == null || DocumentConversionPolicy.class != object.getClass()) return false;
        DocumentConversionPolicy that = (DocumentConversionPolicy) object;
        return (documentConversionPolicies != null) ? documentConversionPolicies.equals(that.documentConversionPolicies) : that.documentConversionPolicies == null;
    }

    @Override
    public int hashCode() {
        return (documentConversionPolicies != null) ? documentConversionPolicies.hashCode() : 0;
    }

    @Override
    public String toString() {
        if(documentConversionPolicies == null)
            return "DocumentConversionPolicies response is null";
        StringBuilder output = new StringBuilder();
        // Writes each policy on its own line, with the customer code last.
        for(PolicyResponse response : documentConversionPolicies.policyResponse) {
            output.append(response.toString()).append("\n");
        }
        output.append(documentConversionPolicies.customerCode);
        return output.toString();
    }
}
