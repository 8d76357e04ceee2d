/*
 * Builds an abuse-report body that puts one id into either the spam or the phishing array,
 * together with the recipient address.
 */
package com.ixreto.msa.v3.common.json.sender;

import com.ixreto.account.ReportType;

public class JSONAbuseReportRequest {
    private String[] spam;
    private String[] phishing;
    private String recipientAddress;

    public JSONAbuseReportRequest(String reportableId, ReportType reportType, String toHeader) {
        // For ESPAM with id "x", spam is ["x"] and phishing is [], and for EPHISHING the arrays
        // are reversed. For any other report type, all three fields stay null.
        switch (reportType) {
        case ESPAM:
            spam = new String[1];
            spam[0] = reportableId;
            phishing = new String[0];
            recipientAddress = toHeader;
            break;
        case EPHISHING:
            phishing = new String[1];
            phishing[0] = reportableId;
            spam = new String[0];
            recipientAddress = toHeader;
            break;
        default:
            break;
        }
    }
}
