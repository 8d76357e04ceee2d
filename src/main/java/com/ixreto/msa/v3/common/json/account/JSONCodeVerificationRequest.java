/*
 * Wraps a single verification code in a one-element data list; data is package-private, not
 * private.
 */
package com.ixreto.msa.v3.common.json.account;

import java.util.ArrayList;
import java.util.List;

public class JSONCodeVerificationRequest 
{
	List<JSONVerificationCode> data;
	public JSONCodeVerificationRequest(String _code)
	{
		data = new ArrayList<JSONVerificationCode>(1);
		data.add(new JSONVerificationCode(_code));
	}	
}
