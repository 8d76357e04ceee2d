/*
 * Names a MinimalPolicyListResponse subtype that adds no members of its own.
 */
package com.ixreto.android.uem2.application.rest.response;

public class DocumentConversionPolicyListResponse extends MinimalPolicyListResponse {}
