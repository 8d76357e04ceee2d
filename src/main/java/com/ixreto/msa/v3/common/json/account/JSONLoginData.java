/*
 * Read-only login result with access key, secret key, binding type, duration and extend flag;
 * nothing here assigns them, so defaults apply unless filled reflectively.
 */
package com.ixreto.msa.v3.common.json.account;

public class JSONLoginData
{
	private String accessKey;
	private String secretKey;
	private String bindingType;
	private long duration;
	private boolean extendOnValidate;
	
	
	public String getAccessKey()
	{
		return accessKey;
	}


	public String getBindingType()
	{
		return bindingType;
	}


	public long getDuration()
	{
		return duration;
	}


	public boolean getExtendOnValidate()
	{
		return extendOnValidate;
	}


	public String getSecretKey()
	{
		return secretKey;
	}
	
}
