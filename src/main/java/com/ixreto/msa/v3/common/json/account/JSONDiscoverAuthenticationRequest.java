/*
 * Request body with one email entry built by the one-argument constructor, so that entry's
 * displayable name stays null.
 */
package com.ixreto.msa.v3.common.json.account;

import java.util.ArrayList;
import java.util.List;

public class JSONDiscoverAuthenticationRequest 
{
	private List<JSONEmailAddress> data = new ArrayList<JSONEmailAddress>(1);
	
	public JSONDiscoverAuthenticationRequest(String emailAddress)
	{
		data.add(new JSONEmailAddress(emailAddress));
	}
}
