/*
 * Enumerates three report kinds as bare constants carrying no data.
 */
package com.ixreto.account;

/**
 * Report type
 */
public enum ReportType {
    ESPAM,
    EPHISHING,
    EMESSAGE
}
