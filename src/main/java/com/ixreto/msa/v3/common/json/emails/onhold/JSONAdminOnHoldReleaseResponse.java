/*
 * Response envelope for the release call, holding metadata, failure entries and simple per-id
 * success entries, all exposed through plain getters.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONAdminOnHoldReleaseResponse {
    private JSONResponseMetaData meta;
    private List<JSONFail> fail;
    private List<JSONSimpleSuccessResponse> data;

    public List<JSONSimpleSuccessResponse> getData() {
        return data;
    }

    public List<JSONFail> getFail() {
        return fail;
    }

    public JSONResponseMetaData getMetaData() {
        return meta;
    }
}
