/*
 * One data entry of the held-message list request: the mailbox, the admin flag and optional search
 * filters. The two-argument constructor leaves searchBy null, and the three-argument one stores
 * the list reference it is given.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import java.util.List;

public class JSONAdminHoldMessageRequestData {
    private String mailbox;
    private boolean admin;
    private List<JSONAdminSearchBy> searchBy;

    public JSONAdminHoldMessageRequestData(String mailbox, boolean admin) {
        this.mailbox = mailbox;
        this.admin = admin;
    }

    public JSONAdminHoldMessageRequestData(String mailbox, boolean admin, List<JSONAdminSearchBy> searchBy) {
        this.mailbox = mailbox;
        this.admin = admin;
        this.searchBy = searchBy;
    }
}
