package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * User status details.
 */
public class UserStatus extends RestResponse implements Serializable, Parcelable {
    /**
     * Field order here differs from parcel order; writeToParcel and createFromParcel follow
     * displayName, expiryDate, emailAddress, then the flags.
     */
    private String  displayName;
    private String  emailAddress;
    private String  expiryDate;
    private boolean isExpired;
    private boolean isReadNotificationSent;
    private boolean isRecalled;
    private boolean isUnread;

    /**
     * Parcelable Creator object
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                /**
                 * Creates a UserStatus object from the Parcel
                 * @param in The parcel to read from
                 * @return UserStatus
                 */
                @Override
                public UserStatus createFromParcel(Parcel in) {
                    // Reads must mirror writeToParcel exactly: the three strings in the same
                    // order, then one boolean array.
                    UserStatus ret = new UserStatus();
                    ret.displayName = in.readString();
                    ret.expiryDate = in.readString();
                    ret.emailAddress = in.readString();
                    // The array length must equal the four flags written, or readBooleanArray
                    // throws. Flag order is isExpired, isReadNotificationSent, isUnread,
                    // isRecalled, not field order.
                    boolean[] flags = new boolean[4];
                    in.readBooleanArray(flags);
                    ret.isExpired = flags[0];
                    ret.isReadNotificationSent = flags[1];
                    ret.isUnread = flags[2];
                    ret.isRecalled = flags[3];
                    return ret;
                }

                /**
                 * Creates an array of UserStatus objects of the given size
                 * @param size The size of the array
                 * @return The new array
                 */
                @Override
                public UserStatus[] newArray(int size) {
                    // Array slots start null; the framework fills them.
                    return new UserStatus[size];
                }
            };

    /**
     * Returns the description of the object.  Basically returns zero always.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Returns the display name.
     * @return The display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the email address.
     * @return The email address
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Returns the expiration date of the related email.
     * @return The expiration date
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Returns whether the related email has been expired or not.
     * @return The value for the isExpired flag
     */
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * Returns whether the read notification was sent or not.
     * @return The value for the isReadNotificationSent flag
     */
    public boolean isReadNotificationSent() {
        return isReadNotificationSent;
    }

    /**
     * Returns whether the related email has been recalled or not.
     * @return The value for the isRecalled flag
     */
    public boolean isRecalled() {
        return isRecalled;
    }

    /**
     * Returns whether the related email is unread or not.
     * @return The value for the isUnread flag
     */
    public boolean isUnread() {
        return isUnread;
    }

    /**
     * Sets the display name.
     * @param displayName The display name to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the email address.
     * @param emailAddress The email address to set
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Sets the expiration date.
     * @param expiryDate The expiration date to set
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Sets the value for the isExpired flag.
     * @param flag The value to set
     */
    public void setIsExpired(boolean flag) {
        this.isExpired = flag;
    }

    /**
     * Sets the value for the isReadNotificationSent flag.
     * @param flag The value to set
     */
    public void setIsReadNotificationSent(boolean flag) {
        this.isReadNotificationSent = flag;
    }

    /**
     * Sets the value for the isRecalled flag.
     * @param flag The value to set
     */
    public void setIsRecalled(boolean flag) {
        this.isRecalled = flag;
    }

    /**
     * Sets the value for the isUnread flag.
     * @param flag The value to set
     */
    public void setIsUnread(boolean flag) {
        this.isUnread = flag;
    }

    /**
     * Writes the user status as a Parcelable object.
     * @param dest The parcel to write to
     * @param flags Unused
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the wire format; any change must be matched in createFromParcel. Null
        // strings are allowed and read back as null.
        dest.writeString(displayName);
        dest.writeString(expiryDate);
        dest.writeString(emailAddress);
        // Flags travel as one four-element array; adding a flag means changing the size and index
        // on both sides.
        dest.writeBooleanArray(new boolean[]{isExpired, isReadNotificationSent, isUnread, isRecalled});
    }
}
