package com.ixreto.msa.v3.common.json.account;

import java.util.List;

/**
 * One discovery result; nothing is set here, so region and authenticate may be null.
 */
public class JSONDiscoverAuthenticationData 
{
	private JSONRegionData region;
	private String emailAddress;
	private String emailToken;
	private List<String> authenticate;

	/**
	 * @return the authenticate
	 */
	public List<String> getAuthenticate() {
		return authenticate;
	}
	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}
	/**
	 * @return the emailToken
	 */
	public String getEmailToken() {
		return emailToken;
	}
	/**
	 * @return the region
	 */
	public JSONRegionData getRegion() {
		return region;
	}
}
