/*
 * Holds a single date string that Gson serializes under "date".
 */
package com.ixreto.crypto.hmac.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExpiryRequest {
	
	@Expose @SerializedName("date")
	public String date;

}
