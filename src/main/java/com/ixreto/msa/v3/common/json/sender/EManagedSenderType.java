/*
 * Each sender category has two server labels: one used when retrieving a list and one used when
 * adding a sender.
 */
package com.ixreto.msa.v3.common.json.sender;

public enum EManagedSenderType {
    EBLOCKED("BLOCKED", "blocked"),
    EPERMITTED("MANUAL", "whiteList"),
    /**
     * EAUTO has no add label, so entries built with it carry a null type.
     */
    EAUTO("AUTO", null),
    ETRUSTED("TRUSTED", "trusted");

    private String iAddSenderLabel;
    private String iRetrieveListLabel;

    EManagedSenderType(String retrieveListLabel, String addSenderLabel) {
        iRetrieveListLabel = retrieveListLabel;
        iAddSenderLabel = addSenderLabel;
    }

    public String getAddSenderLabel() {
        return iAddSenderLabel;
    }

    public String getRetrieveListLabel() {
        return iRetrieveListLabel;
    }
}
