/*
 * Response envelope for the held-message list call, holding failure entries, metadata and data
 * items, each of which wraps a list of held emails.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONAdminHoldMessageListResponse {
    private List<JSONFail> fail;
    private JSONResponseMetaData meta;
    private List<JSONAdminHoldMessageDataResponse> data;

    public List<JSONAdminHoldMessageDataResponse> getData() {
        return data;
    }

    public List<JSONFail> getFail() {
        return fail;
    }

    public JSONResponseMetaData getMetaData() {
        return meta;
    }
}
