/*
 * Sends the MDM token as a Good-MDM Authorization header, then the common headers and a non-empty
 * app id; it always returns true, and a null token is sent as the text null.
 */
package com.ixreto.api.request;

import com.ixreto.net.request.ApiReader;

public class MdmAuth extends BaseRequest
{
    private String mdmToken;
    private String appId;

    public MdmAuth(RequestConfig config, String mdmToken, String appId)
    {
        super(config);
        this.mdmToken = mdmToken;
        this.appId = appId;
    }
    @Override
    public boolean authorize(ApiReader headers)
    {
        headers.setHeader("Authorization", "Good-MDM "+ this.mdmToken);
        addCommonHeaders(headers, this.config);
        this.addAppId(headers, this.appId);
        return true;
    }
}
