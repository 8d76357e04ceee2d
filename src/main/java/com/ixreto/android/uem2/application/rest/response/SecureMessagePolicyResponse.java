/*
 * Gson-mapped secure message policy: an id and a description, four numeric settings held as
 * doubles (auto-populate group, type, expiry, permitted extension) and seven permission flags.
 * equals, hashCode and toString each cover all thirteen fields, so two policies are equal only
 * when every setting matches. Instances are compared this way whenever
 * SecureMessagePolicyListResponse lists are compared.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SecureMessagePolicyResponse {

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("autoPopulateGroup")
    public double autoPopulateGroup;
    @Expose
    @SerializedName("print")
    public boolean print;
    @Expose
    @SerializedName("replyAll")
    public boolean replyAll;
    @Expose
    @SerializedName("canExtend")
    public boolean canExtend;
    @Expose
    @SerializedName("type")
    public double type;
    @Expose
    @SerializedName("reply")
    public boolean reply;
    @Expose
    @SerializedName("download")
    public boolean download;
    @Expose
    @SerializedName("expiry")
    public double expiry;
    @Expose
    @SerializedName("notifyOnRead")
    public boolean notifyOnRead;
    @Expose
    @SerializedName("forward")
    public boolean forward;
    @Expose
    @SerializedName("permittedExtension")
    public double permittedExtension;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass must match exactly, a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        SecureMessagePolicyResponse that = (SecureMessagePolicyResponse) o;

        // Doubles use Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0,
        // which matches the bit-based hash below.
        if (Double.compare(that.autoPopulateGroup, autoPopulateGroup) != 0) return false;
        if (print != that.print) return false;
        if (replyAll != that.replyAll) return false;
        if (canExtend != that.canExtend) return false;
        if (Double.compare(that.type, type) != 0) return false;
        if (reply != that.reply) return false;
        if (download != that.download) return false;
        if (Double.compare(that.expiry, expiry) != 0) return false;
        if (notifyOnRead != that.notifyOnRead) return false;
        if (forward != that.forward) return false;
        if (Double.compare(that.permittedExtension, permittedExtension) != 0) return false;
        // Strings are compared last, with null equal only to null.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return description != null ? description.equals(that.description) : that.description == null;
    }

    /**
     * Each double enters through its IEEE bits folded to 32: for 1.0 the bits are
     * 0x3FF0000000000000, XOR with the shifted copy gives 0x3FF000003FF00000, and the int cast
     * keeps 0x3FF00000.
     */
    @Override
    public int hashCode() {
        int result;
        // temp is reused for each of the four doubles.
        long temp;
        result = id != null ? id.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        temp = Double.doubleToLongBits(autoPopulateGroup);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (print ? 1 : 0);
        result = 31 * result + (replyAll ? 1 : 0);
        result = 31 * result + (canExtend ? 1 : 0);
        temp = Double.doubleToLongBits(type);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (reply ? 1 : 0);
        result = 31 * result + (download ? 1 : 0);
        temp = Double.doubleToLongBits(expiry);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (notifyOnRead ? 1 : 0);
        result = 31 * result + (forward ? 1 : 0);
        temp = Double.doubleToLongBits(permittedExtension);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Lists every field in declaration order for logging, quoting only the two strings.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SecureMessagePolicyResponse{");
        sb.append("id='").append(id).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", autoPopulateGroup=").append(autoPopulateGroup);
        sb.append(", print=").append(print);
        sb.append(", replyAll=").append(replyAll);
        sb.append(", canExtend=").append(canExtend);
        sb.append(", type=").append(type);
        sb.append(", reply=").append(reply);
        sb.append(", download=").append(download);
        sb.append(", expiry=").append(expiry);
        sb.append(", notifyOnRead=").append(notifyOnRead);
        sb.append(", forward=").append(forward);
        sb.append(", permittedExtension=").append(permittedExtension);
        sb.append('}');
        return sb.toString();
    }
}
