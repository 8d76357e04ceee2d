/*
 * Response envelope for the client-settings call, pairing failure entries and metadata with a list
 * of settings records; nothing here checks which of them is filled.
 */
package com.ixreto.msa.v3.common.json.clientsettings;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONResponseGetClientSettingResponse {
    private List<JSONFail> fail;
    private JSONResponseMetaData meta;
    private List<JSONResponseClientSettingResponseData> data;

    public List<JSONResponseClientSettingResponseData> getData() {
        return data;
    }

    public List<JSONFail> getFail() {
        return fail;
    }

    public JSONResponseMetaData getMeta() {
        return meta;
    }
}
