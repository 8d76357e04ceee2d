/*
 * Groups a list of PolicyItem with three int string-resource ids for the title, default and remove
 * labels. As a Parcelable it writes the three ints, then a presence byte, then the list. The
 * private Parcel constructor reads them back in that same order, so the two must change together.
 */
package com.ixreto.android.uem2.application.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PolicySection    implements Parcelable
{

    public int getDefaultRes() {
        return defaultRes;
    }

    public int getRemoveRes() {
        return removeRes;
    }

    public List<PolicyItem> getPolicies() {
        return policies;
    }

    public int getTitleRes() {
        return titleRes;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.defaultRes);
        out.writeInt(this.removeRes);
        out.writeInt(this.titleRes);
        // The 0x00/0x01 flag records whether the list exists, so a null list comes back as null
        // rather than as an empty list.
        if (this.policies == null) {
            out.writeByte((byte) 0x00);
        } else {
            out.writeByte((byte) 0x01);
            out.writeList(this.policies);
        }
    }

    public static final Parcelable.Creator<PolicySection> CREATOR = new Parcelable.Creator<PolicySection>() {
        @Override
        public PolicySection createFromParcel(Parcel in) {
            return new PolicySection(in);
        }

        @Override
        public PolicySection[] newArray(int size) {
            return new PolicySection[size];
        }
    };

    public PolicySection(int titleRes, int defaultRes, int removeRes, List<PolicyItem> policies) {
        this.titleRes = titleRes;
        this.policies = policies;
        this.defaultRes = defaultRes;
        this.removeRes = removeRes;
    }


    private PolicySection(Parcel in) {
        this.defaultRes = in.readInt();
        this.removeRes = in.readInt();
        this.titleRes = in.readInt();
        if (in.readByte() == 0x01) {
            this.policies = new ArrayList<PolicyItem>();
            // readList needs PolicyItem's class loader to find its CREATOR for each element.
            in.readList(this.policies, PolicyItem.class.getClassLoader());
        } else {
            this.policies = null;
        }
    }


    private int titleRes;
    private List<PolicyItem> policies;
    private int defaultRes;
    private int removeRes;
}
