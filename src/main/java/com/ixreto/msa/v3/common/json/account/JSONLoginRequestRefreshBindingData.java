/*
 * Binding refresh entry that adds access key and device id to the username kept by the base class.
 */
package com.ixreto.msa.v3.common.json.account;

class JSONLoginRequestRefreshBindingData extends JSONLoginRequestUserData
{
	private String accessKey;
	private String deviceId;
	
	JSONLoginRequestRefreshBindingData(final String username,final String accessKey, final String deviceId)
	{
		super(username);
		this.accessKey = accessKey;
		this.deviceId = deviceId;
	}
}
