/*
 * Declares an empty abstract RestResponse subtype that adds no fields or behaviour of its own.
 */
package com.ixreto.android.uem2.application.rest.response;

public abstract class AbstractPoliciesResponse extends RestResponse {
}
