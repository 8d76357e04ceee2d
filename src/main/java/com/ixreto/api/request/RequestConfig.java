/*
 * Holds the per-request values that the authorizers read: the account, the stamped date and uid,
 * the uri, the method, and the body with its format. BaseRequest's constructor fills in the date
 * and uid, so they are set as soon as a request object is built. The uri and account must be set
 * before an HMAC or Basic authorizer runs, because those authorizers throw or fail without them.
 */
package com.ixreto.api.request;

import com.ixreto.auth.CredentialSession;

public class RequestConfig
{
    public enum ContentFormat
    {
        JSON, XML
    }

    public enum HttpMethod
    {
        /**
         * Each constant's value equals its name, so POST gives POST.
         */
        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

        private String value = null;

        HttpMethod(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    private CredentialSession account = null;
    private String date = null;
    private String uri = null;
    private String uid = null;

    private BaseRequest request;
    private HttpMethod method = null;
    private String body = null;
    private boolean enabled = false;
    private ContentFormat format = null;

    public CredentialSession getAccount() {
        return account;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ContentFormat getFormat() {
        return format;
    }

    public String getDate() {
        return date;
    }

    /**
     * Throws NullPointerException if setMethod has not been called, because method starts as null.
     */
    public String getMethod() {
        return method.getValue();
    }

    /**
     * Fixed header name under which the HMAC and SAML authorizers place their credential.
     */
    public String getAuthHeaderName()
    {
        return "Authorization";
    }

    public BaseRequest getRequest() {
       return request;
    }

    public String getBody() {
        return body;
    }

    public String getUid() {
        return uid;
    }

    public String getUri() {
        return uri;
    }

    public void setAccount(CredentialSession account)
    {
        this.account = account;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setMethod(HttpMethod method)
    {
        this.method = method;
    }

    public void setRequest(BaseRequest request)
    {
        this.request = request;
    }

    /**
     * Body and format are always set together, so the format always describes the current body.
     */
    public void setBody(String body, ContentFormat format)
    {
        this.body = body;
        this.format = format;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    /**
     * Returns false for a null body and for an empty one.
     */
    public boolean hasBody()
    {
        return body != null && body.length() != 0;
    }

}
