/*
 * Callback interface delivering a saved search status and response together with an XmlQuery.
 */
package com.ixreto.savedsearch.callback;

import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.search.criteria.XmlQuery;

public interface SavedSearchCallback {
    void onSavedSearchResult(int result, SavedSearchResponse response, XmlQuery xmlQuery);
}
