/*
 * Wraps a list of BasicProfileResponse items; unlike its neighbours, it does not extend
 * RestResponse.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.List;

public class BasicProfileListResponse
{
	private List<BasicProfileResponse>	profiles;
	
	public List<BasicProfileResponse> getProfiles()
	{
		return profiles;
	}
}
