/*
 * Failure reply holding a list of error entries and an optional key object; either is null when
 * absent.
 */
package com.ixreto.msa.v3.common.json.error;

import java.util.List;

public class JSONFail {
    private List<JSONFailError> errors;
    private JSONFailKey key;

    public List<JSONFailError> getErrors() {
        return errors;
    }

    public JSONFailKey getKey() {
        return key;
    }
}
