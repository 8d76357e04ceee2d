/*
 * Presents one bounced or rejected message for display, picking between two sets of fields by
 * mailbox type. A single static iType, set through setType on any instance, decides this for every
 * instance. In bounced mode the getters read date, fromAddr, toAddr, remoteIp and id; in rejected
 * mode they read createTime, fromAddress, toAddress and ipAddress. Most getters pass their value
 * through assignDashValueIfEmpty so that empty strings show as a dash. The Parcel constructor and
 * writeToParcel move all fields in one fixed order.
 */
package com.ixreto.android.uem2.application.rest.response;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.keyboard.FileHelper;
import com.ixreto.api.service.MessageApi;

import java.util.UUID;

/**
 * {@link RestResponse}
 * Holds the details of a bounced or rejected message item
 */
public class MessageBouncedRejectedResponse
        extends RestResponse implements Parcelable {

    /**
     * Static, so one value is shared by all instances, and calling setType on one item changes
     * what every item's getters return. It starts null, so setType must run before any getter that
     * calls isBouncedMessage, because equals on null throws.
     */
    private static MessageApi.MailboxType iType; // Last selected type of mailbox

    private static final String DASH_SYMBOL = "-";

    private String id;
    private String fromAddr;
    private String toAddr;
    private int emailId;
    private String subject;
    private long time;
    private String date;
    private String remoteIp;
    private String typeDescription;
    private int route;
    private boolean attach;
    private int size;
    private int type;
    private int queueTypeId;
    private String queueTypeDescription;
    private String archiveToken;
    private String rejectionTypeDesc;
    private int rejectionType;
    private String createTime;
    private String fromAddress;
    private String toAddress;
    private String toAddressPreCheck;
    private String toAddressPostCheck;
    private String ipAddress;
    private String remoteEhlo;
    private String remoteName;
    private String info;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The boolean attach travels
     * as a byte, 1 for true and 0 for false.
     */
    protected MessageBouncedRejectedResponse(Parcel in) {
        id = in.readString();
        fromAddr = in.readString();
        toAddr = in.readString();
        emailId = in.readInt();
        subject = in.readString();
        time = in.readLong();
        date = in.readString();
        remoteIp = in.readString();
        typeDescription = in.readString();
        route = in.readInt();
        attach = in.readByte() != 0;
        size = in.readInt();
        type = in.readInt();
        queueTypeId = in.readInt();
        queueTypeDescription = in.readString();
        archiveToken = in.readString();
        rejectionTypeDesc = in.readString();
        rejectionType = in.readInt();
        createTime = in.readString();
        fromAddress = in.readString();
        toAddress = in.readString();
        toAddressPreCheck = in.readString();
        toAddressPostCheck = in.readString();
        ipAddress = in.readString();
        remoteEhlo = in.readString();
        remoteName = in.readString();
        info = in.readString();
    }

    /**
     * Replaces only the empty string with "-". Null is returned unchanged, and any other text,
     * including blanks, passes through as it is.
     */
    private String assignDashValueIfEmpty(String value) {
        if(value != null && value.equals(""))
            value =  DASH_SYMBOL;
        return value;
    }

    public String getBounceType() {
        return assignDashValueIfEmpty(typeDescription);
    }

    public String getCreationDate() {
        return assignDashValueIfEmpty(isBouncedMessage() ? date : createTime);
    }

    /**
     * Only an empty date becomes a dash here; a null date is handed to
     * DateUtils.formatRelativeString as it is.
     */
    public String getFormattedCreationDate(Context context) {
        String dateValue = isBouncedMessage() ? date : createTime;
        if(dateValue != null && dateValue.equals("")) {
            return DASH_SYMBOL;
        }
        return DateUtils.formatRelativeString(context,
                dateValue, DateUtils.DateDisplayMode.ETodayAsHourOthersRelativeDatesByName, true);
    }

    public String getFromAddress() {
        return assignDashValueIfEmpty(isBouncedMessage() ? fromAddr : fromAddress);
    }

    /**
     * For bounced messages this returns the server id. Otherwise it joins createTime, info,
     * remoteName and fromAddress and appends a random UUID, so each call gives a different string
     * and null fields appear as the text "null".
     */
    public String getId() {
        if(isBouncedMessage())
            return id;
        return createTime + info + remoteName + fromAddress + UUID.randomUUID().toString();
    }

    public String getInfo() {
        return assignDashValueIfEmpty(info);
    }

    public String getIpAddress() {
        return assignDashValueIfEmpty(ipAddress);
    }

    public String getQueueType() {
        return assignDashValueIfEmpty(queueTypeDescription);
    }

    public String getRejectionDescription() {
        return assignDashValueIfEmpty(rejectionTypeDesc);
    }

    /**
     * String.valueOf of an int is never empty, so the dash never applies here; a rejectionType of
     * 0 shows as "0".
     */
    public String getRejectionType() {
        return assignDashValueIfEmpty(String.valueOf(rejectionType));
    }

    public String getRemoteEhlo() {
        return assignDashValueIfEmpty(remoteEhlo);
    }

    public String getRemoteIp() {
        return assignDashValueIfEmpty(isBouncedMessage() ? remoteIp : ipAddress) ;
    }

    public String getRemoteName() {
        return assignDashValueIfEmpty(remoteName);
    }

    /**
     * The byte count is formatted by FileHelper.formatBytes with true as the second argument
     * before the dash check.
     */
    public String getSize() {
        return assignDashValueIfEmpty(String.valueOf(FileHelper.formatBytes(size, true)));
    }

    public String getSubject() {
        return assignDashValueIfEmpty(subject);
    }

    public String getToAddress() {
        return assignDashValueIfEmpty(isBouncedMessage() ? toAddr : toAddress);
    }

    public String getToAddressPostCheck() {
        return assignDashValueIfEmpty(toAddressPostCheck);
    }

    public String getToAddressPreCheck() {
        return assignDashValueIfEmpty(toAddressPreCheck);
    }

    /**
     * Reads the shared static type, so at any given moment every instance gives the same answer.
     */
    public boolean isBouncedMessage() {
        return iType.equals(MessageApi.MailboxType.EBounced);
    }

    /**
     * Writes the static field, not per-instance state, so the new type applies to every instance
     * at once.
     */
    public void setType(MessageApi.MailboxType type) {
        iType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor exactly, so a new field means adding its
     * read and its write at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fromAddr);
        dest.writeString(toAddr);
        dest.writeInt(emailId);
        dest.writeString(subject);
        dest.writeLong(time);
        dest.writeString(date);
        dest.writeString(remoteIp);
        dest.writeString(typeDescription);
        dest.writeInt(route);
        dest.writeByte((byte) (attach ? 1 : 0));
        dest.writeInt(size);
        dest.writeInt(type);
        dest.writeInt(queueTypeId);
        dest.writeString(queueTypeDescription);
        dest.writeString(archiveToken);
        dest.writeString(rejectionTypeDesc);
        dest.writeInt(rejectionType);
        dest.writeString(createTime);
        dest.writeString(fromAddress);
        dest.writeString(toAddress);
        dest.writeString(toAddressPreCheck);
        dest.writeString(toAddressPostCheck);
        dest.writeString(ipAddress);
        dest.writeString(remoteEhlo);
        dest.writeString(remoteName);
        dest.writeString(info);
    }

    public static final Creator<MessageBouncedRejectedResponse> CREATOR = new Creator<MessageBouncedRejectedResponse>() {
        @Override
        public MessageBouncedRejectedResponse createFromParcel(Parcel in) {
            return new MessageBouncedRejectedResponse(in);
        }

        @Override
        public MessageBouncedRejectedResponse[] newArray(int size) {
            return new MessageBouncedRejectedResponse[size];
        }
    };
}
