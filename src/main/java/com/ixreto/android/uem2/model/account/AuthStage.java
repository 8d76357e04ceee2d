/*
 * Maps the lowercase wire strings one_step, two_step and verified to constants, and fromValue
 * scans them linearly, returning null for an unknown or null string.
 */
package com.ixreto.android.uem2.model.account;

public enum AuthStage {

    EONESTEP("one_step"),
    ETWOSTEP("two_step"),
    EVERIFIED("verified");

    private String value;

    AuthStage(String _value) {
        this.value = _value;
    }

    public static AuthStage fromValue(String _value) {
        AuthStage status = null;
        for (int ii = 0; status == null && ii < values().length; ii++) {
            AuthStage current = values()[ii];
            if (current.value.equals(_value)) {
                status = current;
            }
        }
        return status;
    }
}
