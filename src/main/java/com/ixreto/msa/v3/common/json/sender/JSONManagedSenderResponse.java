/*
 * Both fields are private, have only getters, and are null until deserialization fills them.
 */
package com.ixreto.msa.v3.common.json.sender;

/**
 * One managed sender entry: its id and the address or domain it applies to.
 */
public class JSONManagedSenderResponse {
    private String id;
    private String from;

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }
}
