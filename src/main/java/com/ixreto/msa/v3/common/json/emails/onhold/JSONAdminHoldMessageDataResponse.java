/*
 * Response data item carrying the list of held emails returned by the list call.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.List;

public class JSONAdminHoldMessageDataResponse {
    private List<JSONHeldEmail> heldEmails;

    public List<JSONHeldEmail> getHeldEmails() {
        return heldEmails;
    }
}
