/*
 * Wraps the data list of saved searches; getData returns that list itself, not a copy.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class SavedSearchListResponse extends RestResponse {
    private ArrayList<SavedSearchResponse> data;

    public ArrayList<SavedSearchResponse> getData() {
        return this.data;
    }
}
