/*
 * Maps a JSON object that holds a customer code and a "data" array of policies, through Gson
 * annotations, and compares instances by the values of these two fields. equals and hashCode use
 * the same two fields, so equal instances produce equal hashes.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MinimalPolicyListResponse extends AbstractPoliciesResponse {

    @Expose
    @SerializedName( "customerCode" )
    public String customerCode;

    @Expose
    @SerializedName( "data" )
    public List<PolicyResponse> policyResponse = new ArrayList<>();


    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals this one. Fields
        // inherited from AbstractPoliciesResponse are not compared.
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final MinimalPolicyListResponse policyResponse1 = (MinimalPolicyListResponse)o;

        // Uses List.equals, so the same policies in a different order are not equal.
        if ( policyResponse != null ? !policyResponse.equals( policyResponse1.policyResponse ) : policyResponse1.policyResponse != null ) {
            return false;
        }
        return customerCode != null ? customerCode.equals( policyResponse1.customerCode ) : policyResponse1.customerCode == null;

    }

    @Override
    public int hashCode() {
        int result = policyResponse != null ? policyResponse.hashCode() : 0;
        // Multiplies the list hash by 31 and adds the code hash; when both fields are null the
        // result is 0.
        result = 31 * result + ( customerCode != null ? customerCode.hashCode() : 0 );
        return result;
    }

}
