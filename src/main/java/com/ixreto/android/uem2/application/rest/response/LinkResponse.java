/*
 * Describes one paging link by its method, name and URI, with Parcelable support for handing it
 * between Android components. writeToParcel and the CREATOR move the three strings in the same
 * order, method, name, uri, and both sides must keep that order.
 * MessageBouncedRejectedListResponse reads the name to find the "next" link.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * {@link RestResponse}
 * Holds a paging link of a list response
 */
public class LinkResponse extends RestResponse implements Serializable, Parcelable {

    private String method;
    private String name;
    private String uri;

    public LinkResponse() {
        super();
    }

    public String getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method);
        dest.writeString(name);
        dest.writeString(uri);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public LinkResponse createFromParcel(Parcel source) {
            LinkResponse link = new LinkResponse();
            link.method = source.readString();
            link.name = source.readString();
            link.uri = source.readString();
            return link;
        }

        @Override
        public LinkResponse[] newArray(int size) {
            return new LinkResponse[size];
        }
    };
}
