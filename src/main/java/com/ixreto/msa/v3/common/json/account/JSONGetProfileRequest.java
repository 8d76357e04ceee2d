/*
 * Request body holding exactly one profile entry with an email address and a show-avatar flag.
 */
package com.ixreto.msa.v3.common.json.account;

import java.util.ArrayList;
import java.util.List;

public class JSONGetProfileRequest 
{
	private List<JSONProfileRequest> data = new ArrayList<JSONProfileRequest>(1);
	 
	public JSONGetProfileRequest(String emailAddress, boolean showAvatar)
	{
		data.add(new JSONProfileRequest(emailAddress, showAvatar));
	}
   
}
