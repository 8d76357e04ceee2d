/*
 * Login entry carrying device name and id; the username goes to the base class, and the
 * constructor takes the device name first.
 */
package com.ixreto.msa.v3.common.json.account;

class JSONLoginRequestDeviceData extends JSONLoginRequestUserData
{
	private String deviceName;
	private String deviceId;
	
	JSONLoginRequestDeviceData(final String deviceName, final String username, final String deviceId)
	{
		super(username);
		this.deviceName=deviceName;
		this.deviceId =deviceId;
		
		
	}
}
