/*
 * SAML login entry with username, device id and an optional post target, which the two-argument
 * constructor leaves null.
 */
package com.ixreto.msa.v3.common.json.account;

class JSONLoginRequestSAMLData extends JSONLoginRequestUserData
{
	private String deviceId;
	private String samlResultPostTarget ;

	JSONLoginRequestSAMLData(final String username,  final String deviceId)
	{
		super(username);
		this.deviceId=deviceId;
	}
	JSONLoginRequestSAMLData(final String username,  final String deviceId, final String samlResultPostTarget )
	{
		super(username);
		this.deviceId=deviceId;
		this.samlResultPostTarget = samlResultPostTarget;
	}
}
