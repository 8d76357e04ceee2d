package com.ixreto.android.uem2.application.rest.response;

import com.ixreto.account.MessageInfo;

/**
 * Basic profile response.
 */
public class BasicProfileResponse extends RestResponse
{
	private String	emailAddress;
	private String	base64Avatar;
	private int		avatarSize;
	private String	avatarMimeType;

	/**
	 * Gets mime type string.
	 *
	 * @return the mime type string
	 */
	public String getAvatarMimeType()
	{
		return avatarMimeType;
	}

	/**
	 * Gets avatar size.
	 *
	 * @return the avatar size
	 */
	public int getAvatarSize()
	{
		return avatarSize;
	}

	/**
	 * Gets base 64 avatar.
	 *
	 * @return the base 64 avatar
	 */
	public String getBase64Avatar()
	{
		return base64Avatar;
	}

	/**
	 * Gets email address.
	 *
	 * @return the email address
	 */
	public String getEmailAddress()
	{
		return emailAddress;
	}

	/**
	 * Sets avatar mime type.
	 *
	 * @param mimeType the mime type
	 */
	public void setAvatarMimeType(String mimeType)
	{
		this.avatarMimeType = mimeType;
	}

	/**
	 * Sets avatar size.
	 *
	 * @param base64Size the base 64 size of the avatar
	 */
	public void setAvatarSize(int base64Size)
	{
		// Clears the avatar data and mime type, so only the size remains. Call this before setting
		// the avatar or mime type, not after.
		this.base64Avatar = null;
		this.avatarMimeType = null;
		this.avatarSize = base64Size;
	}

	/**
	 * Sets base 64 avatar.
	 *
	 * @param avatar the base 64 avatar
	 */
	public void setBase64Avatar(String avatar)
	{
		// The size is the string length in chars, so "abcd" gives 4. A null avatar gives 0.
		this.avatarSize = 0;
		this.base64Avatar = avatar;
		if (avatar != null)
			this.avatarSize = avatar.length();
	}

	/**
	 * Sets email address.
	 *
	 * @param emailAddress the email address
	 */
	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	/**
	 * To person profile.
	 *
	 * @param profile the profile
	 */
	public void toPersonProfile(MessageInfo profile)
	{
		// The avatar goes into the subject and the mime type into the body, the same mapping as
		// ContactResponse.toPersonProfile.
		profile.setSubject(this.getBase64Avatar());
		profile.setBody(this.getAvatarMimeType());
	}
}
