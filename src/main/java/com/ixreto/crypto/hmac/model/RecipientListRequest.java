/*
 * Wraps the RecipientItem list that Gson serializes under profileRequests; the setter keeps the
 * caller's list reference, so later changes to that list show up in the output.
 */
package com.ixreto.crypto.hmac.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecipientListRequest {
	
	@SerializedName("profileRequests")
	private List<RecipientItem> profileRequests;
	
	public void setProfileRequests(List<RecipientItem> profileRequests) {
		this.profileRequests = profileRequests;
	}

}
