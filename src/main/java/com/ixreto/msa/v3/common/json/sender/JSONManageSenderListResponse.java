package com.ixreto.msa.v3.common.json.sender;

import java.util.List;

/**
 * Data is null if the response omits it.
 */
public class JSONManageSenderListResponse {
    private List<JSONManagedSenderResponse> data;

    public List<JSONManagedSenderResponse> getData() {
        return data;
    }
}
