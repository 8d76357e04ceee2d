/*
 * Three policy kinds, as plain constants with no attached data.
 */
package com.ixreto.android.uem2.application.utils;

public enum PolicyType
{
    ESecureMessagePolicyType,
    EDocumentConversionPolicyType,
    EStationaryPolicyType
}
