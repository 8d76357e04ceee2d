/*
 * Authorizes a request without credentials: it only adds the common request headers and always
 * returns true.
 */
package com.ixreto.api.request;

import com.ixreto.net.request.ApiReader;

public class HeadersOnlyRequest extends BaseRequest
{
    public HeadersOnlyRequest(RequestConfig config)
    {
        super(config);
    }

    @Override
    public boolean authorize(ApiReader headers)
    {
        addCommonHeaders(headers, this.config);
        return true;
    }
}
