/*
 * Holds one verification code, set only by the package-private constructor.
 */
package com.ixreto.msa.v3.common.json.account;

public class JSONVerificationCode 
{
	private String code;
	
	JSONVerificationCode(final String code)
	{
		this.code= code;
	}
	
}
