/*
 * Adds the app id header to HMAC authorization and appends the encoded application key to the
 * signed text, so the signature covers the key as well as the date, uid and uri.
 */
package com.ixreto.api.request;

import com.ixreto.net.request.ApiReader;
import com.ixreto.util.codec.IdentityCodec;

public class AppKeyHmacAuth extends HmacAuth
{
    private String appId;
    private String appKey;

    public AppKeyHmacAuth(RequestConfig config, String appId, String appKey)
    {
        super(config);
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public boolean authorize(ApiReader headers)
    {
        this.addAppId(headers, this.appId);
        return super.authorize(headers);
    }

    @Override
    protected String getSigningString()
    {
        if (this.appKey == null || this.appKey.length() <= 0)
        {
            throw new IllegalArgumentException("Application Key is required");
        }
        // With base string D:U:/x and key K, the signed text is D:U:/x: followed by
        // IdentityCodec.encode(K); a null or empty key throws before any signing starts.
        return String.format("%s:%s", super.getSigningString(), IdentityCodec.encode(this.appKey));
    }
}
