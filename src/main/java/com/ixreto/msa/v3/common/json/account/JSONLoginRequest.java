/*
 * Builds login-related request bodies through static factories only, since the constructor is
 * private. Each factory makes a fresh instance whose data list holds one entry of a
 * JSONRequestData subtype, chosen by the kind of request. The no-argument reset is the exception
 * and leaves the list empty.
 */
package com.ixreto.msa.v3.common.json.account;

import java.util.ArrayList;
import java.util.List;

public class JSONLoginRequest 
{   
	/**
	 * Typed as the abstract base so one field can carry device, refresh, reset or SAML entries.
	 */
	private List<JSONRequestData> data;

	// to avoid creation by new	
	private  JSONLoginRequest()
	{
		
	}
	
	public static JSONLoginRequest makeLoginRequest(final String deviceName, final String username, final String deviceId)
	{	
		JSONLoginRequest loginRequest = new JSONLoginRequest();
		loginRequest.data = new ArrayList<JSONRequestData>(1);
		loginRequest.data.add(new JSONLoginRequestDeviceData(deviceName,username,deviceId));
		return loginRequest;
	}
	
	public static JSONLoginRequest makeRefreshBindingRequest(final String username, final String accessKey, final String deviceId)
	{	
		JSONLoginRequest loginRequest = new JSONLoginRequest();
		loginRequest.data = new ArrayList<JSONRequestData>(1);
		loginRequest.data.add(new JSONLoginRequestRefreshBindingData(username,accessKey,deviceId));
		return loginRequest;
	}
	
	/**
	 * Sends an explicit binding duration, unlike the no-argument overload below.
	 */
	public static JSONLoginRequest makeResetBindingRequest(final int bindingDuration)
	{	
		JSONLoginRequest loginRequest = new JSONLoginRequest();
		loginRequest.data = new ArrayList<JSONRequestData>(1);
		loginRequest.data.add(new JSONLoginRequestResetBindingData(bindingDuration));
		return loginRequest;
	}
	
	public static JSONLoginRequest makeSAMLRequest(String username,  String deviceId)
	{	
		JSONLoginRequest loginRequest = new JSONLoginRequest();
		loginRequest.data = new ArrayList<JSONRequestData>(1);
		loginRequest.data.add(new JSONLoginRequestSAMLData(username,deviceId));
		return loginRequest;
	}
	/**
	 * Shares its name with the factory above but adds no entry; the list is created empty with
	 * default capacity.
	 */
	public static JSONLoginRequest makeResetBindingRequest()
	{	
		JSONLoginRequest loginRequest = new JSONLoginRequest();
		loginRequest.data = new ArrayList<JSONRequestData>();
		return loginRequest;
	}
	/**
	 * Adds a SAML result post target; the two-argument overload leaves it null.
	 */
	public static JSONLoginRequest makeSAMLRequest(String username,  String deviceId, String samlResultPostTarget)
	{	
		JSONLoginRequest loginRequest = new JSONLoginRequest();
		loginRequest.data = new ArrayList<JSONRequestData>(1);
		loginRequest.data.add(new JSONLoginRequestSAMLData(username,deviceId,samlResultPostTarget));
		return loginRequest;
	}
	
}
