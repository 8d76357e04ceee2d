/*
 * Describes an uploaded log: its name, MD5 and SHA-256 digest strings, file size and device id,
 * plus a sub-code response string.
 */
package com.ixreto.android.uem2.application.rest.response;

public class SubmitLogsResponse extends RestResponse {

    private String subCodeResponse;

    private String deviceId;

    private String logName;

    private String md5;

    private String sha256;

    private long filesize;

    /**
     * Sets five of the six fields; subCodeResponse is not among them, and response() returns
     * whatever that field holds.
     */
    public SubmitLogsResponse(String logName, String md5, String sha256, long filesize, String deviceId) {
        this.logName = logName;
        this.md5 = md5;
        this.sha256 = sha256;
        this.filesize = filesize;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLogName() {
        return logName;
    }

    public String getMd5() {
        return md5;
    }

    public String getSHA256() {
        return sha256;
    }

    public long getSize() {
        return filesize;
    }

    public String response() {
        return subCodeResponse;
    }
}
