/*
 * Response envelope for the held-message report call, holding failure entries, metadata and result
 * items. Each result item keeps its id and a String success value.
 */
package com.ixreto.msa.v3.common.json.emails.onhold;

import com.ixreto.msa.v3.common.json.error.JSONFail;
import com.ixreto.msa.v3.common.json.meta.JSONResponseMetaData;

import java.util.List;

public class JSONAdminOnHoldReportMessageResponse {
    private List<JSONFail> fail;
    private JSONResponseMetaData meta;
    private List<JSONAdminOnHoldReportMessageReesponseData> data;

    public List<JSONAdminOnHoldReportMessageReesponseData> getData() {
        return data;
    }

    public List<JSONFail> getFail() {
        return fail;
    }

    public JSONResponseMetaData getMetaData() {
        return meta;
    }
}
