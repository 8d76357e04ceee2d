/*
 * Holds one message header as a name with either a single value or a list of values, and can be
 * flattened into an Android Parcel. The CREATOR reads name, value and the list in exactly the
 * order writeToParcel writes them. Changing one side without the other misaligns every field after
 * the change.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * {@link RestResponse}
 * Holds the response for fetching message key values
 */
public class HeaderKeyValueResponse extends RestResponse implements Serializable, Parcelable {


    private String name;
    private String value;
    private ArrayList<String> values;

    public HeaderKeyValueResponse() {
        super();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setName(String key) {
        name = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeStringList(values);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HeaderKeyValueResponse createFromParcel(Parcel source) {
            HeaderKeyValueResponse keyValue = new HeaderKeyValueResponse();
            keyValue.name = source.readString();
            keyValue.value = source.readString();
            // readStringList fills an existing list rather than creating one, so an empty list has
            // to be in place before the call.
            keyValue.values = new ArrayList<>();
            source.readStringList(keyValue.values);
            return keyValue;
        }

        @Override
        public HeaderKeyValueResponse[] newArray(int size) {
            return new HeaderKeyValueResponse[size];
        }
    };
}
