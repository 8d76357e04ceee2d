/*
 * Holds one verification challenge: how a code is delivered, where it is sent, and an optional
 * hint. The delivery type is stored twice, as the enum and as its ordinal, and the private setters
 * keep the two in step. The parcel carries the ordinal, then the target, then the hint, and
 * CREATOR reads them back in that same order.
 */
package com.ixreto.android.uem2.model.account;

import android.os.Parcel;
import android.os.Parcelable;

public class Challenge implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public Challenge createFromParcel(Parcel source) {
            // The no-argument constructor first sets the type to unknown, and setDeliveryOrdinal
            // then overwrites it with the parcelled value.
            Challenge ret = new Challenge();
            ret.setDeliveryOrdinal(source.readInt());
            ret.setTarget(source.readString());
            ret.setHint(source.readString());
            return ret;
        }

        @Override
        public Challenge[] newArray(int size) {
            return new Challenge[size];
        }
    };

    private DeliveryType deliveryType;
    private int deliveryOrdinal;
    private String target;
    private String hint;

    /**
     * Defaults to EChallengeDeliveryUnknown so getDeliveryType is never null for an object built
     * this way, while target and hint stay null.
     */
    public Challenge() {
        setDeliveryType(DeliveryType.EChallengeDeliveryUnknown);
    }

    public Challenge(DeliveryType type, String target) {
        setDeliveryType(type);
        setTarget(target);
    }

    public Challenge(DeliveryType type, String target, String hint) {
        setDeliveryType(type);
        setTarget(target);
        setHint(hint);
    }

    private void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
        this.deliveryOrdinal = deliveryType.ordinal();
    }

    private void setDeliveryOrdinal(int deliveryOrdinal) {
        this.deliveryOrdinal = deliveryOrdinal;
        // An ordinal outside DeliveryType.values() throws ArrayIndexOutOfBoundsException, so a
        // parcel must be read with the same constant order it was written with.
        this.deliveryType = DeliveryType.values()[deliveryOrdinal];
    }

    private int getDeliveryOrdinal() {
        return deliveryOrdinal;
    }

    private void setTarget(String target) {
        this.target = target;
    }

    private void setHint(String hint) {
        this.hint = hint;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public String getTarget() {
        return target;
    }

    public String getHint() {
        return hint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getDeliveryOrdinal());
        dest.writeString(this.getTarget());
        dest.writeString(this.getHint());
    }

    public enum DeliveryType {
        EChallengeDeliveryEmail,
        EChallengeDeliverySMS,
        EChallengeDeliveryTOTP,
        EChallengeDeliveryUnknown
    }
}
