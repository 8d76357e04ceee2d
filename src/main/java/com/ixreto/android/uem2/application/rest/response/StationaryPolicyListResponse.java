/*
 * Declares no members, so all state and behaviour come from MinimalPolicyListResponse.
 */
package com.ixreto.android.uem2.application.rest.response;

public class StationaryPolicyListResponse extends MinimalPolicyListResponse {
}
