/*
 * A Gson record for one attachment of an outgoing message, filled by EmailMessage from an
 * AttachmentResponse; each field is written under the JSON name in its @SerializedName.
 */
package com.ixreto.android.uem2.application.containers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class AttachmentPayload {
    // payload data for attachment data
    @Expose @SerializedName("size") public long size;
    @Expose @SerializedName("fileToken") public String fileToken;
    @Expose @SerializedName("fileName") public String fileName;
    @Expose @SerializedName("contentId") public String contentId;
    @Expose @SerializedName("contentType") public String contentType;
    @Expose @SerializedName("md5") public String md5;
    @Expose @SerializedName("sha256") public String sha256;
}
