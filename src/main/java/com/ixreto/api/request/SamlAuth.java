/*
 * Marks a request as SAML by setting the Authorization header to the literal SAML, then adds the
 * common headers and a non-empty app id; it always returns true.
 */
package com.ixreto.api.request;

import com.ixreto.net.request.ApiReader;

/**
 * Authorizes a request using the SAML authorization type.
 */
public class SamlAuth extends BaseRequest
{
    private String appId;
    private String redirectTarget;

    public SamlAuth(RequestConfig config, String appId)
    {
        super(config);
        this.appId = appId;
    }

    @Override
    public boolean authorize(ApiReader headers)
    {
        headers.setHeader(config.getAuthHeaderName(), "SAML");

        // The post target header is sent only when redirectTarget is non-null and non-empty.
        if(redirectTarget != null && !redirectTarget.isEmpty()) {
            headers.setHeader("samlResultPostTarget", redirectTarget);
        }

        addCommonHeaders(headers, this.config);
        this.addAppId(headers, this.appId);
        return true;
    }
}
