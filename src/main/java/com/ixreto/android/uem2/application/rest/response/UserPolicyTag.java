/*
 * Carries the permissions a policy grants on a message (extend, print, download, reply, reply all,
 * send read notification) plus a maximum expiry date string, with a getter and setter for each. It
 * is both Serializable and Parcelable. In the parcel, the six flags go as one boolean array
 * followed by the date string; writeToParcel writes them and CREATOR reads them back in the same
 * order.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserPolicyTag extends RestResponse implements Serializable, Parcelable {
        private boolean canBeExtended;
        private boolean canPrint;
        private boolean canDownload;
        private boolean canReplyAll;
        private boolean canReply;
        private boolean sendReadNotification;
        /**
         * The expiry limit is kept as a string, with no parsing or format check here.
         */
        private String maxExpiryDate;

        public String getMaxExpiryDate() {
            return maxExpiryDate;
        }

        public boolean isCanBeExtended() {
            return canBeExtended;
        }

        public boolean isCanDownload() {
            return canDownload;
        }

        public boolean isCanPrint() {
            return canPrint;
        }

        public boolean isCanReply() {
            return canReply;
        }

        public boolean isCanReplyAll() {
            return canReplyAll;
        }

        public boolean isSendReadNotification() {
            return sendReadNotification;
        }

        public void setCanBeExtended(boolean canBeExtended) {
            this.canBeExtended = canBeExtended;
        }
        public void setCanDownload(boolean canDownload) {
            this.canDownload = canDownload;
        }

        public void setCanPrint(boolean canPrint) {
            this.canPrint = canPrint;
        }

        public void setCanReply(boolean canReply) {
            this.canReply = canReply;
        }

        public void setCanReplyAll(boolean canReplyAll) {
            this.canReplyAll = canReplyAll;
        }

        public void setMaxExpiryDate(String maxExpiryDate) {
            this.maxExpiryDate = maxExpiryDate;
        }

        public void setSendReadNotification(boolean sendReadNotification) {
            this.sendReadNotification = sendReadNotification;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Builds an empty instance and fills its fields directly rather than through the setters.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

            public UserPolicyTag createFromParcel(Parcel pc) {
                UserPolicyTag userPolicyTag = new UserPolicyTag();

                // The array must have the six entries writeToParcel wrote, because
                // Parcel.readBooleanArray rejects a length mismatch; index i maps to the i-th flag
                // written.
                boolean[] bools = new boolean[6];
                pc.readBooleanArray(bools);
                userPolicyTag.canBeExtended = bools[0];
                userPolicyTag.canPrint = bools[1];
                userPolicyTag.canDownload = bools[2];
                userPolicyTag.canReplyAll = bools[3];
                userPolicyTag.canReply = bools[4];
                userPolicyTag.sendReadNotification = bools[5];

                userPolicyTag.maxExpiryDate = pc.readString();
                return userPolicyTag;
            }

            public UserPolicyTag[] newArray(int size) {
                return new UserPolicyTag[size];
            }
        };

        /**
         * Flag order is canBeExtended, canPrint, canDownload, canReplyAll, canReply,
         * sendReadNotification; changing it here without changing CREATOR would swap permissions.
         */
        public void writeToParcel(Parcel pc, int i) {
            pc.writeBooleanArray(new boolean[]{canBeExtended, canPrint, canDownload, canReplyAll, canReply, sendReadNotification});
            pc.writeString(maxExpiryDate);
        }

}
