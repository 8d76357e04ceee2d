/*
 * Both fields are set only in the constructor. There are no getters or setters, so the object
 * cannot change once built.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

/**
 * One search-by filter of the admin held-message list request: the field to search and its value.
 * Read only by serialization.
 */
public class JSONAdminSearchBy {
    private String field;
    private String value;

    public JSONAdminSearchBy(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
