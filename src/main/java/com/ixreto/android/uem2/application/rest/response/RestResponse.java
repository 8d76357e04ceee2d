/*
 * Empty abstract base giving the response classes here a common supertype.
 */
package com.ixreto.android.uem2.application.rest.response;

public abstract class RestResponse {
    public RestResponse() {}
}
