/*
 * Carries password rules (minimum length, expiry days, auto-unlock and four required character
 * classes) and moves them between Android components as a Parcelable. writeToParcel emits seven
 * values in a fixed order, and CREATOR.createFromParcel reads them back in that same order into
 * the seven-argument constructor, so the two must change together. copyValues overwrites every
 * field in place from another instance, and leaves this object unchanged when given null.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

public class PasswordRulesResponse extends RestResponse implements Parcelable {
    private long minPasswordLength;
    private boolean passwordAutoUnlock;
    private long passwordExpirationDays;
    private boolean passwordLowerChar;
    private boolean passwordNumericChar;
    private boolean passwordSpecialChar;
    private boolean passwordUpperChar;

    /**
     * Defaults are zero and false throughout: no minimum length, no expiry and no character class
     * required.
     */
    public PasswordRulesResponse() {
        minPasswordLength = 0;
        passwordAutoUnlock = false;
        passwordExpirationDays = 0;
        passwordLowerChar = false;
        passwordNumericChar = false;
        passwordSpecialChar = false;
        passwordUpperChar = false;
    }

    /**
     * Null input is a no-op rather than an error, so a caller can pass an absent result without
     * checking first.
     */
    public void copyValues(PasswordRulesResponse other) {
        if (other == null) {
            return;
        }

        this.minPasswordLength = other.getMinPasswordLength();
        this.passwordAutoUnlock = other.getPasswordAutoUnlock();
        this.passwordExpirationDays = other.getPasswordExpirationDays();
        this.passwordLowerChar = other.getPasswordLowerChar();
        this.passwordNumericChar = other.getPasswordNumericChar();
        this.passwordSpecialChar = other.getPasswordSpecialChar();
        this.passwordUpperChar = other.getPasswordUpperChar();
    }

    public long getMinPasswordLength() {
        return minPasswordLength;
    }

    public boolean getPasswordAutoUnlock() {
        return passwordAutoUnlock;
    }

    public long getPasswordExpirationDays() {
        return passwordExpirationDays;
    }

    public boolean getPasswordLowerChar() {
        return passwordLowerChar;
    }

    public boolean getPasswordNumericChar() {
        return passwordNumericChar;
    }

    public boolean getPasswordSpecialChar() {
        return passwordSpecialChar;
    }

    public boolean getPasswordUpperChar() {
        return passwordUpperChar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes (long, byte, long, then four bytes); any
     * reordering would shift every later value.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public PasswordRulesResponse createFromParcel(Parcel pc) {
            long minPasswordLength = pc.readLong();
            // Booleans travel as single bytes, and any nonzero byte reads back as true, so the 1
            // written for true round-trips.
            boolean passwordAutoUnlock = (pc.readByte() != 0);
            long passwordExpirationDays = pc.readLong();
            boolean passwordLowerChar = (pc.readByte() != 0);
            boolean passwordNumericChar = (pc.readByte() != 0);

            boolean passwordSpecialChar = (pc.readByte() != 0);
            boolean passwordUpperChar = (pc.readByte() != 0);
            return new PasswordRulesResponse(minPasswordLength,
                    passwordAutoUnlock,
                    passwordExpirationDays,
                    passwordLowerChar,
                    passwordNumericChar,
                    passwordSpecialChar,
                    passwordUpperChar);
        }

        public PasswordRulesResponse[] newArray(int size) {
            return new PasswordRulesResponse[size];
        }
    };

    /**
     * Each boolean is written as byte 1 or 0; the flags parameter is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getMinPasswordLength());
        parcel.writeByte((byte)(getPasswordAutoUnlock() ? 1 : 0));
        parcel.writeLong(getPasswordExpirationDays());
        parcel.writeByte((byte)(getPasswordLowerChar() ? 1 : 0));
        parcel.writeByte((byte)(getPasswordNumericChar() ? 1 : 0));
        parcel.writeByte((byte)(getPasswordSpecialChar() ? 1 : 0));
        parcel.writeByte((byte)(getPasswordUpperChar() ? 1 : 0));
    }

    /**
     * Used by CREATOR to rebuild an instance; values are taken as given with no range checks, so a
     * negative length or expiry is kept as is.
     */
    public PasswordRulesResponse(long minPasswordLength, boolean passwordAutoUnlock, long passwordExpirationDays,
                                 boolean passwordLowerChar, boolean passwordNumericChar, boolean passwordSpecialChar,
                                 boolean passwordUpperChar) {
        this.minPasswordLength = minPasswordLength;
        this.passwordAutoUnlock = passwordAutoUnlock;
        this.passwordExpirationDays = passwordExpirationDays;
        this.passwordLowerChar = passwordLowerChar;
        this.passwordNumericChar = passwordNumericChar;
        this.passwordSpecialChar = passwordSpecialChar;
        this.passwordUpperChar = passwordUpperChar;
    }
}
