/*
 * Models one recipient entry that Gson serializes as emailAddress plus an includeAvatar flag; the
 * constructor defaults the flag to true and no setter changes it.
 */
package com.ixreto.crypto.hmac.model;

import com.google.gson.annotations.SerializedName;

public class RecipientItem extends BaseRequest {
	
	@SerializedName("emailAddress")
	private String emailAddress;
	
	@SerializedName("includeAvatar")
	private boolean includeAvatar;
	
	public RecipientItem() {
		this.includeAvatar = true;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

}
