package com.ixreto.msa.v3.application.presentation.extras;

/**
 * Search fields whose toString returns their label, e.g. EFrom gives "from" and ESearchAll gives
 * "all".
 */
public enum SearchField {
    EFrom("from"),
    ETo("to"),
    ESubject("subject"),
    ESenderIp("senderIP"),
    EPolicyInfo("policyInfo"),
    ESearchAll("all");

    private final String label;

    SearchField(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
