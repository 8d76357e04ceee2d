/*
 * Turns one message entry of an Exchange folder listing into the message-detail and batch-fetch
 * shapes used elsewhere. Each convertToFetchMessageBatchResponse builds a MessageDetailResponse
 * through the matching convertToMessageDetailResponse and wraps it with the same id, so the batch
 * id and the message id always agree. The two overloads differ only in the body preview. The
 * Resources variant fills it with the loading placeholder string, and the other leaves whatever a
 * new MessageDetailResponse holds. Fields that no getter reads appear only in toString.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.content.res.Resources;

import com.ixreto.R;

import java.util.ArrayList;

/**
 * {@link RestResponse}
 * Holds the response for fetching a list of message Exchange folders contents
 */
public class ExchangeFoldersMessagesResponse extends RestResponse {

    private String smash;
    private String dateReceived;
    private AddressResponse from;
    private AddressResponse previewTo;
    private AddressResponse sender;
    private ArrayList<AddressResponse> recipients;
    private String to;
    private String subject;
    private int size;
    private boolean hasAttachments;
    private String internetMessageId;
    private String exchangeThreadId;
    private String id;
    private String origId;
    private String parentId;
    private String lastChangeId;
    private String lastChangeType;
    private String messageBodyPreview = "";
    /**
     * Starts false and is copied unchanged into every converted MessageDetailResponse.
     */
    private boolean isFullMessage = false;

    public FetchMessageBatchResponse convertToFetchMessageBatchResponse(Resources res) {
        MessageDetailResponse msg = convertToMessageDetailResponse(res);
        FetchMessageBatchResponse batch = new FetchMessageBatchResponse();
        batch.setMessage(msg);
        batch.setId(getId());
        return batch;
    }

    /**
     * origId is set from id, not from the origId field, so a converted message carries the same
     * value in both. The preview sender comes from the from address, while the preview recipient
     * is built from the plain to string by getTo.
     */
    public MessageDetailResponse convertToMessageDetailResponse(Resources res) {
        MessageDetailResponse msg = new MessageDetailResponse();
        msg.setSmash(getSmash());
        msg.setDateReceived(getDateReceived());
        msg.setPreviewFrom(getFrom());
        msg.setPreviewTo(getTo());
        msg.setSubject(getSubject());
        msg.setSize(getSize());
        msg.setId(getId());
        msg.setOrigId(getId());
        // The placeholder text is shown as the body preview until the real content replaces it
        // elsewhere.
        msg.setMessageBodyPreview(res.getString(R.string.global_loading_content));
        msg.setIsFullMessage(isFullMessage());
        return msg;
    }

    public String getDateReceived() {
        return dateReceived;
    }

    public AddressResponse getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public String getSmash() {
        return smash;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Builds a new AddressResponse around the raw to string on every call, with null as the second
     * argument; the previewTo field is not consulted.
     */
    public AddressResponse getTo() {
        return new AddressResponse(to, null);
    }

    public boolean isFullMessage() {
        return isFullMessage;
    }

    @Override
    public String toString() {
        return "ExchangeFoldersMessagesResponse{" +
                "smash='" + smash + '\'' +
                ", dateReceived='" + dateReceived + '\'' +
                ", from=" + from +
                ", previewTo=" + previewTo +
                ", sender=" + sender +
                ", recipients=" + recipients +
                ", to='" + to + '\'' +
                ", subject='" + subject + '\'' +
                ", size=" + size +
                ", hasAttachments=" + hasAttachments +
                ", internetMessageId='" + internetMessageId + '\'' +
                ", exchangeThreadId='" + exchangeThreadId + '\'' +
                ", id='" + id + '\'' +
                ", origId='" + origId + '\'' +
                ", parentId='" + parentId + '\'' +
                ", lastChangeId='" + lastChangeId + '\'' +
                ", lastChangeType='" + lastChangeType + '\'' +
                ", messageBodyPreview='" + messageBodyPreview + '\'' +
                ", isFullMessage=" + isFullMessage +
                '}';
    }

    /**
     * Same steps as the Resources overload except that no placeholder preview is set, so it can
     * run without Android resources.
     */
    public FetchMessageBatchResponse convertToFetchMessageBatchResponse() {
        MessageDetailResponse msg = convertToMessageDetailResponse();
        FetchMessageBatchResponse batch = new FetchMessageBatchResponse();
        batch.setMessage(msg);
        batch.setId(getId());
        return batch;
    }

    public MessageDetailResponse convertToMessageDetailResponse() {
        MessageDetailResponse msg = new MessageDetailResponse();
        msg.setSmash(getSmash());
        msg.setDateReceived(getDateReceived());
        msg.setPreviewFrom(getFrom());
        msg.setPreviewTo(getTo());
        msg.setSubject(getSubject());
        msg.setSize(getSize());
        msg.setId(getId());
        msg.setOrigId(getId());
        msg.setIsFullMessage(isFullMessage());
        return msg;
    }
}
