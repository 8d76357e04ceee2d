/*
 * Data entry for a held-message info request; the constructor fixes loadContent to true and
 * stripImages to false.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONAdminOnHoldGetInfoRequestData {

    private String id;
    private boolean loadContent;
    private boolean stripImages;

    public JSONAdminOnHoldGetInfoRequestData(String id) {
        this.id = id;
        this.loadContent = true;
        this.stripImages = false;
    }
}
