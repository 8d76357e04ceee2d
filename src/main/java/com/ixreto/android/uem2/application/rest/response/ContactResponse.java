/*
 * Holds one contact's name, email and avatar data, and can turn itself into a MessageInfo. Its
 * getters return "" in place of null, and the email comes back lowercased.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.ixreto.account.MessageInfo;

public class ContactResponse extends RestResponse 
{
	private String avatar;
	private String avatarMimeType;
	private String emailAddress;
	private String name;
	
	public String getAvatar() 
	{
		if(avatar == null)
			return "";
		
		return avatar;
	}
	
	/**
	 * Returns "" for a null address and a lowercased copy otherwise.
	 */
	public String getEmail() 
	{
		if(emailAddress == null)
			return "";
		
		return emailAddress.toLowerCase();
	}
	
	public String getMimeType()
	{
		if(avatarMimeType == null)
			return "";
		
		return avatarMimeType;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setAvatar(String avatar) 
	{
		this.avatar = avatar;
	}
	
	public void setEmail(String emailAddress) 
	{
		this.emailAddress = emailAddress;
	}
	
	public void setMimeType(String mimeType)
	{
		this.avatarMimeType = mimeType;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * Builds a MessageInfo only when the email is non-empty, and returns null otherwise. The
	 * fields map as email to sender, name to recipient, avatar to subject and MIME type to body.
	 * The null check is always true, because getEmail never returns null.
	 */
	public MessageInfo toPersonProfile()
	{
		MessageInfo message = null;
		
		String emailAddress = getEmail();
		if(emailAddress != null && emailAddress.length() >0)
		{
			message = new MessageInfo();
			message.setSender(emailAddress);
			message.setRecipient(getName());
			message.setSubject(this.getAvatar());
			message.setBody(this.getMimeType());
		}
		
        return message;
    }

}
