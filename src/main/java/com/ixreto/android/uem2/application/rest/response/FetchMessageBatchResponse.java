/*
 * Carries one result of a batch message fetch: the message id, the message detail and an exception
 * string. It can be passed between Android components as a Parcelable. writeToParcel and the
 * CREATOR handle the three fields in the same order, id, message, exception, so any new field has
 * to go at the same position in both.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * {@link RestResponse}
 * Holds the response for fetching a list of messages with content in one batch call
 */
public class FetchMessageBatchResponse extends RestResponse implements Serializable, Parcelable {

    private String id;
    private MessageDetailResponse message;
    private String exception;

    public FetchMessageBatchResponse() {
        super();
    }

    public String getException() {
        return exception;
    }

    public String getId() {
        return id;
    }

    public MessageDetailResponse getMessage() {
        return message;
    }

    public void setException(String info) {
        exception = info;
    }

    public void setId(String messageId) {
        id = messageId;
    }

    public void setMessage(MessageDetailResponse msg) {
        message = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // writeValue writes a type tag before the object. readValue uses that tag, together with
        // MessageDetailResponse's class loader, to rebuild the nested message, and a null message
        // comes back as null.
        dest.writeValue(message);
        dest.writeString(exception);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public FetchMessageBatchResponse createFromParcel(Parcel source) {
            FetchMessageBatchResponse msgBatch = new FetchMessageBatchResponse();
            msgBatch.id = source.readString();
            msgBatch.message = (MessageDetailResponse) source.readValue(MessageDetailResponse.class.getClassLoader());
            msgBatch.exception = source.readString();
            return msgBatch;
        }

        @Override
        public FetchMessageBatchResponse[] newArray(int size) {
            return new FetchMessageBatchResponse[size];
        }
    };
}
