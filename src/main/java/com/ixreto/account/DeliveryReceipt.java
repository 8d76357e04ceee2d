/*
 * Carries the outcome of one send as a builder-style value that can be passed between Android
 * components as a Parcelable. Setters return the same instance for chaining, writeToParcel
 * flattens the fields, and CREATOR rebuilds them through the protected Parcel constructor.
 */
package com.ixreto.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Delivery Receipt
 */
public class DeliveryReceipt implements Parcelable {
    private String reference;
    private String address;
    private String title;
    private String detail;

    private SendStatus status;

    /**
     * A new receipt starts as NONE, never null; only a parceled -1 yields a null status.
     */
    public DeliveryReceipt() {
        status = SendStatus.NONE;
    }

    /**
     * Constants travel as ordinals, so reordering or inserting them changes what already-parceled
     * values decode to.
     */
    public enum SendStatus {
        NONE,
        FAILED,
        SENT,
        API_ERROR
    }

    public String getReference() {
        return reference;
    }

    public String getAddress() {
        return address;
    }

    public String getDetail() {
        return detail;
    }

    public SendStatus getStatus() {
        return status;
    }

    public DeliveryReceipt setReference(String ref) {
        reference = ref;
        return this;
    }

    public DeliveryReceipt setAddress(String addr) {
        address = addr;
        return this;
    }

    public DeliveryReceipt setTitle(String val) {
        title = val;
        return this;
    }

    public DeliveryReceipt setDetail(String val) {
        detail = val;
        return this;
    }

    public DeliveryReceipt setStatus(SendStatus val) {
        status = val;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor: address, title,
        // reference, detail, status. A mismatch swaps fields silently.
        dest.writeString(address);
        dest.writeString(title);
        dest.writeString(reference);
        dest.writeString(detail);
        // Encodes status by position, e.g. SENT becomes 2, and null becomes -1.
        dest.writeInt(status == null ? -1 : status.ordinal());
    }

    public static final Creator<DeliveryReceipt> CREATOR = new Creator<DeliveryReceipt>() {
        @Override
        public DeliveryReceipt createFromParcel(Parcel source) {
            return new DeliveryReceipt(source);
        }

        @Override
        public DeliveryReceipt[] newArray(int size) {
            return new DeliveryReceipt[size];
        }
    };

    protected DeliveryReceipt(Parcel p) {
        address = p.readString();
        title = p.readString();
        reference = p.readString();
        detail = p.readString();
        int s = p.readInt();
        // Reverses the encoding: 2 maps back to SENT and -1 to null, while any other value outside
        // 0 to 3 throws ArrayIndexOutOfBoundsException.
        status = s == -1 ? null : SendStatus.values()[s];
    }
}
