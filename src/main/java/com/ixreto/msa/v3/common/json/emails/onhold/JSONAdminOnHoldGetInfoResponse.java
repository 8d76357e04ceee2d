/*
 * Response envelope for the get-info call: data items, each pairing an id with recipient
 * information, together with failure entries and metadata.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONAdminOnHoldGetInfoResponse {
    private List<JSONAdminOnHoldGetInfoResponseData> data;
    private List<JSONFail> fail;
    private JSONResponseMetaData meta;

    public List<JSONAdminOnHoldGetInfoResponseData> getData() {
        return data;
    }

    public List<JSONFail> getFail() {
        return fail;
    }

    public JSONResponseMetaData getMetaData() {
        return meta;
    }

}
