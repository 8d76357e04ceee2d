/*
 * Package-private entry for the SAML binding request; the access key is stored in the field named
 * key.
 */
package com.ixreto.msa.v3.common.json.account;

class JSONBindingRequestSAMLData
{
	private String username;
	private String key;
	private String deviceId;
	
	JSONBindingRequestSAMLData(final String username, final String key, final String deviceId)
	{
		this.username = username;
		this.key=key;
		this.deviceId=deviceId;
	}
}
