/*
 * Holds one recipient's delivery state for a message: address, display name, expiry date string,
 * and four flags for read notification, expiry, recall and unread, each with a setter. Instances
 * can pass between Android components as a Parcelable or be serialised as Serializable. equals and
 * hashCode cover all seven fields, so instances behave consistently as set members or map keys.
 * The parcel layout is shared by writeToParcel and CREATOR and must stay identical on both sides.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RecipientsStatus extends RestResponse implements Serializable, Parcelable {
    private String emailAddress;
    private String expiryDate;
    private boolean isReadNotificationSent;
    private boolean isExpired;
    private boolean isRecalled;
    private String displayName;
    private boolean isUnread;

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public boolean isReadNotificationSent() {
        return isReadNotificationSent;
    }

    public boolean isRecalled() {
        return isRecalled;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    public void setIsReadNotificationSent(boolean isReadNotificationSent) {
        this.isReadNotificationSent = isReadNotificationSent;
    }

    public void setIsRecalled(boolean isRecalled) {
        this.isRecalled = isRecalled;
    }

    public void setIsUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds through the no-argument constructor and assigns fields directly, mirroring
     * writeToParcel's order: two strings, a four-flag array, then the display name.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public RecipientsStatus createFromParcel(Parcel pc) {
            RecipientsStatus recipientsStatus = new RecipientsStatus();
            recipientsStatus.emailAddress = pc.readString();
            recipientsStatus.expiryDate = pc.readString();

            // Parcel.readBooleanArray needs the destination length to equal the written length, so
            // this 4 must match the array in writeToParcel; each index maps to one flag in written
            // order.
            boolean[] bools = new boolean[4];
            pc.readBooleanArray(bools);
            recipientsStatus.isReadNotificationSent = bools[0];
            recipientsStatus.isExpired = bools[1];
            recipientsStatus.isRecalled = bools[2];
            recipientsStatus.isUnread = bools[3];

            recipientsStatus.displayName = pc.readString();

            return recipientsStatus;
        }

        public RecipientsStatus[] newArray(int size) {
            return new RecipientsStatus[size];
        }
    };

    /**
     * Packs the four flags into one boolean array in the order readNotificationSent, expired,
     * recalled, unread; the strings may be null.
     */
    public void writeToParcel(Parcel pc, int i) {
        pc.writeString(emailAddress);
        pc.writeString(expiryDate);
        pc.writeBooleanArray(new boolean[]{isReadNotificationSent, isExpired, isRecalled, isUnread});
        pc.writeString(displayName);
    }

    /**
     * Checks the cheap boolean fields first, then compares the three strings, with null equal only
     * to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecipientsStatus that = (RecipientsStatus) o;
        if (isReadNotificationSent != that.isReadNotificationSent) return false;
        if (isExpired != that.isExpired) return false;
        if (isRecalled != that.isRecalled) return false;
        if (isUnread != that.isUnread) return false;
        if (emailAddress != null ? !emailAddress.equals(that.emailAddress) : that.emailAddress != null)
            return false;
        if (expiryDate != null ? !expiryDate.equals(that.expiryDate) : that.expiryDate != null)
            return false;
        return displayName != null ? displayName.equals(that.displayName) : that.displayName == null;
    }

    /**
     * Uses the same seven fields as equals in its own order, so equal objects always hash alike;
     * with all strings null and all flags false the result is 0.
     */
    @Override
    public int hashCode() {
        int result = emailAddress != null ? emailAddress.hashCode() : 0;
        result = 31 * result + (expiryDate != null ? expiryDate.hashCode() : 0);
        result = 31 * result + (isReadNotificationSent ? 1 : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (isExpired ? 1 : 0);
        result = 31 * result + (isRecalled ? 1 : 0);
        result = 31 * result + (isUnread ? 1 : 0);
        return result;
    }

}
