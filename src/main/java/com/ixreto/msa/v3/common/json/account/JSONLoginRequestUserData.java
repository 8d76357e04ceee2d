/*
 * Abstract base that stores the username shared by user-bound login entries.
 */
package com.ixreto.msa.v3.common.json.account;

abstract class JSONLoginRequestUserData  extends JSONRequestData
{
	private String username;
	
	protected JSONLoginRequestUserData(final String username)
	{
		super();
		this.username = username;
	}
}
