/*
 * Response envelope with login data entries, metadata and failure entries; each getter returns the
 * stored reference itself, which is null unless filled reflectively.
 */
package com.ixreto.msa.v3.common.json.account;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONApiV2Response
{  
	private List<JSONLoginData> data;
	private JSONResponseMetaData meta;
	private List<JSONFail> fail;
	
	public List<JSONLoginData> getData()
	{
		return data;
	}

	public List<JSONFail> getFail()
	{
		return fail;
	}

	public JSONResponseMetaData getMetaData()
	{
		return meta;
	}
}
