/*
 * Discovery reply holding data, failure and metadata parts; getters return the field references
 * themselves, not copies, and each is null unless filled reflectively.
 */
package com.ixreto.msa.v3.common.json.account;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONDiscoverAuthenticationResponse 
{
    private List<JSONDiscoverAuthenticationData> data;
    private List<JSONFail> fail;
    private JSONResponseMetaData meta;

	public List<JSONDiscoverAuthenticationData> getData()
	{
		return data;
	}

	public List<JSONFail> getFail()
	{
		return fail;
	}

	public JSONResponseMetaData getMeta()
	{
		return meta;
	}
}
