/*
 * Receives a page of Exchange folder entries with first-page and next-page flags, as well as
 * inherited message-batch results.
 */
package com.ixreto.email.callback;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersMessagesResponse;

import java.util.List;

public interface ExchangeFoldersCallback extends MessageBatchCallback {

    void showFolders(List<ExchangeFoldersMessagesResponse> exchangeFolderList, boolean firstPage, boolean nextPage);

}
