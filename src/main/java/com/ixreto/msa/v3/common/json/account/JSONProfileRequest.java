package com.ixreto.msa.v3.common.json.account;

/**
 * Mutable profile request; the constructor sets both fields and the setters can replace them
 * afterwards.
 */
public class JSONProfileRequest 
{
    private String emailAddress; 
    private boolean showAvatar; 
     
	public JSONProfileRequest(String _emailAddress, boolean _showAvatar)
	{
		emailAddress = _emailAddress; 
		showAvatar = _showAvatar;
	}

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress()
	{
		return emailAddress;
	}

	/**
	 * @return the showAvatar
	 */
	public boolean isShowAvatar() 
	{
		return showAvatar;
	}

	/**
	 * @param emailAddress the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) 
	{
		this.emailAddress = emailAddress;
	}

	/**
	 * @param showAvatar the showAvatar to set
	 */
	public void setShowAvatar(boolean showAvatar) 
	{
		this.showAvatar = showAvatar;
	}
}
