/*
 * Receives a page of email summaries with first-page, next-page and further-pages flags, plus
 * fetched message batches.
 */
package com.ixreto.email.callback;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;

import java.util.List;

public interface EmailListCallback extends MessageBatchCallback {

    void showEmails(List<EmailSummaryResponse> summaryMessageList, boolean firstPage, boolean nextPage, boolean nextPageToken);

}
