package com.ixreto.msa.v3.common.json.sender;

/**
 * The id is read only by serialization.
 */
public class JSONIdentifier {

    private String id;

    public JSONIdentifier(String id) {
        this.id = id;
    }
}
