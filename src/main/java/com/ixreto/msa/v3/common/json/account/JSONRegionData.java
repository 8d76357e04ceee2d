package com.ixreto.msa.v3.common.json.account;

/**
 * Region details with no setters or constructor; every getter returns null unless the fields are
 * filled by reflection.
 */
public class JSONRegionData 
{
	private String code;
	private String name;
	private String api;
	private String adminConsole;
	private String mpp;

	/**
	 * @return the adminConsole
	 */
	public String getAdminConsole() {
		return adminConsole;
	}
	/**
	 * @return the api
	 */
	public String getApi() {
		return api;
	}
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @return the mpp
	 */
	public String getMpp() {
		return mpp;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
