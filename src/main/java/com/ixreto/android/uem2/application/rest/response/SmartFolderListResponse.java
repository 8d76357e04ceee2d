/*
 * Wraps the data list of smart folders; getData returns that list itself, not a copy.
 */
package com.ixreto.android.uem2.application.rest.response;

import java.util.ArrayList;

public class SmartFolderListResponse extends RestResponse {
      private ArrayList<SmartFolderResponse> data;

    public ArrayList<SmartFolderResponse> getData() {
        return this.data;
    }
}
