/*
 * Request body whose data list holds exactly one SAML binding entry, built from username, access
 * key and device id.
 */
package com.ixreto.msa.v3.common.json.account;

import java.util.ArrayList;
import java.util.List;

public class JSONBindingRequestSAML 
{
	private List<JSONBindingRequestSAMLData> data = new ArrayList<JSONBindingRequestSAMLData>(1);
	
	public JSONBindingRequestSAML(String username, String accessKey, String deviceId)
	{
		data.add(new JSONBindingRequestSAMLData(username, accessKey, deviceId));
	}
}
