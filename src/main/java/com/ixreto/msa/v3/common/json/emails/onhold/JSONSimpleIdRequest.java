/*
 * Request body carrying one id; the field has no getter, so only serialization reads it.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONSimpleIdRequest {
    private String id;

    public JSONSimpleIdRequest(final String id) {
        this.id = id;
    }
}
