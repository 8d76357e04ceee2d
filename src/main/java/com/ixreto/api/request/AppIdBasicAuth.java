/*
 * Adds the encoded app id header, when the id is non-empty, before Basic authorization; the header
 * stays set even if the Basic step returns false.
 */
package com.ixreto.api.request;

import com.ixreto.net.request.ApiReader;

public class AppIdBasicAuth extends BasicAuth
{
    private String appId;

    public AppIdBasicAuth(RequestConfig config, String appId)
    {
        super(config);
        this.appId = appId;
    }

    @Override
    public boolean authorize(ApiReader headers)
    {
        this.addAppId(headers, this.appId);
        return super.authorize(headers);
    }
}
