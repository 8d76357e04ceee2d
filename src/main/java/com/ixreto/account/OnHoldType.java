package com.ixreto.account;

/**
 * On Hold type
 */
public enum OnHoldType {
    /**
     * Reordering constants changes ordinal() and anything that relies on it.
     */
    E_ON_HOLD_TYPE_PERSONAL,
    E_ON_HOLD_TYPE_MODERATED,
    E_ON_HOLD_TYPE_ADMIN
}
