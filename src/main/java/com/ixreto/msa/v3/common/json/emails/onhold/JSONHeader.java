/*
 * Name and value pair for one extra header of a JSONBodyPart.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

public class JSONHeader {
    private String name;
    private String value;

    public JSONHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
