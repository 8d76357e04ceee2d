/*
 * Enumerates authentication methods, each tied to a server string that fromValue matches exactly
 * and case-sensitively, returning null when nothing matches. Parcelling writes only the ordinal,
 * so reading depends on both sides having the same constant order.
 */
package com.ixreto.android.uem2.model.account;

import android.os.Parcel;
import android.os.Parcelable;

public enum AuthType implements Parcelable {

    EUNKNOWN("unknown"),
    ELOCAL_PASSWORD("Basic-Cloud"),
    EACTIVE_DIRECTORY_PASSWORD("Basic-Ad"),
    SAML("SAML"),
    GOOD_SSO("Good-MDM");

    private String value;

    AuthType(String value) {
        this.value = value;
    }

    public static AuthType fromValue(String _value) {
        AuthType authType = null;
        for (int ii = 0; authType == null && ii < values().length; ii++) {
            AuthType current = values()[ii];
            if (current.getValue().equals(_value)) {
                authType = current;
            }
        }
        return authType;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    /**
     * Rebuilds the constant by indexing values() with the stored ordinal, so an ordinal outside
     * the array throws ArrayIndexOutOfBoundsException, and reordering constants changes which one
     * an ordinal reads back as.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AuthType createFromParcel(Parcel in) {
            int ordinal = in.readInt();
            return AuthType.values()[ordinal];
        }

        public AuthType[] newArray(int size) {
            return new AuthType[size];
        }
    };
}
