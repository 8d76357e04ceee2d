/*
 * Parcelable pair of SAML post target and identity provider URL, fixed at construction with no
 * setters.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

public class SAMLPathsResponse extends RestResponse implements Parcelable {
    private String samlPostTarget;
    private String idpUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    public SAMLPathsResponse(String samlPostTarget, String idpUrl) {
        this.samlPostTarget = samlPostTarget;
        this.idpUrl = idpUrl;
    }

    public String getIdpUrl() {
        return idpUrl;
    }

    public String getSamlPostTarget() {
        return samlPostTarget;
    }

    /**
     * Reads the two strings in the order writeToParcel writes them and passes them to the
     * constructor, so swapping either side would exchange the values.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public SAMLPathsResponse createFromParcel(Parcel pc) {
            String samlPostTarget = pc.readString();
            String idpUrl = pc.readString();
            return new SAMLPathsResponse(samlPostTarget, idpUrl);
        }

        public SAMLPathsResponse[] newArray(int size) {
            return new SAMLPathsResponse[size];
        }
    };

    /**
     * Null strings are allowed: Parcel.writeString records null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getSamlPostTarget());
        parcel.writeString(getIdpUrl());
    }
}
