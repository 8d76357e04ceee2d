/*
 * Email address with an optional display name; the package-private constructor leaves the name
 * null, while the public one sets both.
 */
package com.ixreto.msa.v3.common.json.account;

public class JSONEmailAddress
{
	private String emailAddress;
	private String displayableName;
	
	JSONEmailAddress(final String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
	public String getDisplayableName() 
	{
		return displayableName;
	}
	public String getEmailAddress() 
	{
		return emailAddress;
	}
	public JSONEmailAddress(String emailAddress, String displayableName) 
	{
		super();
		this.emailAddress = emailAddress;
		this.displayableName = displayableName;
	}
}
