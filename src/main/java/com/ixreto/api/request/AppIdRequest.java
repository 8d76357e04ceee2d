/*
 * Works like HeadersOnlyRequest, but first adds the encoded app id header when the id is
 * non-empty; authorize always returns true.
 */
package com.ixreto.api.request;

import com.ixreto.net.request.ApiReader;

public class AppIdRequest extends HeadersOnlyRequest
{
    private String appId;

    public AppIdRequest(RequestConfig config, String appId)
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
