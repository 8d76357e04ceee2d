/*
 * Carries device registration details as public string fields with no methods; callers read and
 * write them directly, and unset fields stay null.
 */
package com.ixreto.android.uem2.service.response;

public class RegisterDeviceResponse {

    public String productCode;
    public String model;
    public String manufacturer;
    public String softwareVersion;
    public String deviceId;
    public String platformInfo;
    public String bitness;
    public String productInfo;
    public String language;

}
