/*
 * Holds a policy's id, description and details text and can be passed between Android components
 * as a Parcelable. writeToParcel writes the three strings in a fixed order, and the Parcel
 * constructor reads them back in that same order. A change to one must be matched in the other.
 */
package com.ixreto.android.uem2.application.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class PolicyItem    implements Parcelable
{
    public PolicyItem(String id, String description, String details) {
        this.id = id;
        this.description = description;
        this.details = details;
    }

    private String id;

    private String description;

    private String details;

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.description);
        out.writeString(this.details);
    }

    /**
     * Android looks up this static field to rebuild PolicyItem objects, including the items in a
     * PolicySection's list.
     */
    public static final Parcelable.Creator<PolicyItem> CREATOR = new Parcelable.Creator<PolicyItem>() {
        @Override
        public PolicyItem createFromParcel(Parcel in) {
            return new PolicyItem(in);
        }

        @Override
        public PolicyItem[] newArray(int size) {
            return new PolicyItem[size];
        }
    };

    protected PolicyItem(Parcel in) {
        this.id = in.readString();
        this.description = in.readString();
        this.details = in.readString();
    }
}
