package com.ixreto.msa.v3.common.json.account;

/**
 * Has no setters or constructor, so fields keep their defaults (null, false) unless filled by
 * reflection.
 */
public class JSONAccountResponseData
{
	private String id;
	private String name;
	private String emailAddress;
	private String base64Avatar;
	private String accountCode;
	private boolean changePassword;
	
	/**
	 * @return the avatar
	 */
	public String getAvatar() 
	{
		return base64Avatar;
	}
	
	/**
	 * @return the canChangePassword
	 */
	public boolean getCanChangePassword()
	{
		return changePassword;
	}
	
	/**
	 * @return the customer code
	 */
	public String getCustomerCode() 
	{
		// The customer code is stored in the accountCode field.
		return accountCode;
	}
	
	/**
	 * @return the displayName
	 */
	public String getDisplayName()
	{
		// The display name comes from the name field.
		return name;
	}
	
	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress()
	{
		return emailAddress;
	}
	
	/**
	 * @return the id
	 */
	public String getId() 
	{
		return id;
	}
	
	
}
