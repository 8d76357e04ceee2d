/*
 * Response envelope for the report-message call, holding metadata, per-id success entries and
 * failure entries. The metadata getter is named getMetaData although the field is meta.
 */
package com.ixreto.msa.v3.common.json.emails;

import com.ixreto.msa.v3.common.json.emails.onhold.JSONSimpleSuccessResponse;
import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONReportMessageResponse {
    private JSONResponseMetaData meta;
    private List<JSONSimpleSuccessResponse> data;
    private List<JSONFail> fail;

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
