/*
 * Pages through Exchange folder messages by numeric offset rather than by token, and submits
 * abuse-report tasks. Each load cancels the previous listing task and submits an
 * ExchangeFolderMessageListTask with the search text and current offset. While the task runs,
 * onTaskInProgress advances the offset and reports the folders. When it finishes, onTaskFinished
 * hands over the fetched batch and updates the shared FetchedMessageCache. Report tasks run
 * separately and forward their result codes to the ActionCallback through the inner callbacks.
 */
package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersMessagesResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.data.cache.FetchedMessageCache;
import com.ixreto.api.task.AbuseReportApiCallTask;
import com.ixreto.api.onhold.ExchangeFolderMessageListTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.email.callback.ActionCallback;
import com.ixreto.email.callback.ExchangeFoldersCallback;
import com.ixreto.account.ReportType;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;

import java.util.List;
import java.util.Map;

public class ExchangeMessagePager extends PageTracker implements ListLoader, TaskCallback<List<ExchangeFoldersMessagesResponse>, Map<String, FetchMessageBatchResponse>> {
    private final Activity activity;
    private ExchangeFoldersCallback resultListener;
    private ActionCallback presenter;
    private boolean isFirstPage;
    private boolean isNextPage;
    /**
     * cancel acts only on this listing task id; the report task ids below are left running.
     */
    private String loadTaskId;
    private String taskId;
    private String spamTaskId;
    /**
     * Offset sent with each listing request. It is reset to 0 on first page and reload and grows
     * by each progress batch size, e.g. batches of 20 then 15 make the next page start at 35.
     */
    private int pageOffset;
    private String query;

    public ExchangeMessagePager(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ActionCallback presenter) {
        this.presenter = presenter;
    }

    /**
     * Intentionally empty: paging here is driven by pageOffset, so tokens have no effect.
     */
    @Override
    public void setPageToken(String token) {

    }

    @Override
    public void cancel() {
        if (loadTaskId != null) {
            TaskManager.getInstance().cancelTask(loadTaskId);
            loadTaskId = null;
        }

        isFirstPage = isNextPage = false;
    }

    @Override
    public void loadFirstPage() {
        beginPage(PageType.FIRST_PAGE);
        // Cancelling first keeps a single tracked listing task; cancel also clears both flags,
        // which is why they are set after it.
        cancel();
        isFirstPage = true;
        isNextPage = false;
        pageOffset = 0;
        loadTaskId = TaskManager.getInstance().submitTask(new ExchangeFolderMessageListTask(activity, query, pageOffset), this);
    }

    @Override
    public void loadNextPage() {
        beginPage(PageType.NEXT_PAGE);
        cancel();
        isFirstPage = false;
        isNextPage = true;
        // The offset is not reset here, so the next page continues from the count accumulated by
        // earlier progress reports.
        loadTaskId = TaskManager.getInstance().submitTask(new ExchangeFolderMessageListTask(activity, query, pageOffset), this);
    }

    @Override
    public void reload() {
        beginPage(PageType.FIRST_PAGE);
        cancel();
        // Both flags stay false, so listeners can tell a reload from a first page or a next page.
        isFirstPage = false;
        isNextPage = false;
        pageOffset = 0;
        loadTaskId = TaskManager.getInstance().submitTask(new ExchangeFolderMessageListTask(activity, query, pageOffset), this);
    }

    public void setSearchText(String query) {
        this.query = query;
    }

    @Override
    public void onTaskFinished(int result, Map<String, FetchMessageBatchResponse> responses) {
        if (resultListener != null) {
            // The listener is told before the cache changes, and gets the raw result even on
            // failure.
            resultListener.onBatchFetched(result, responses, isNextPage);
        }
        // On low memory the whole shared cache is cleared instead of adding this batch; otherwise
        // only successful non-empty batches are cached.
        if (DeviceInfo.getInstance().isLowMemory(activity)) {
            FetchedMessageCache.getInstance().clear();
        } else if (result == 0 && responses != null && !responses.isEmpty()) {
            FetchedMessageCache.getInstance().cacheResponses(responses.values());
        }
    }

    @Override
    public void onTaskInProgress(List<ExchangeFoldersMessagesResponse> responses) {
        if (responses != null) {
            // Counts a page as successful whenever a non-null list arrives, independent of the
            // task's final result code.
            recordPageResult(0, activity);
            pageOffset = pageOffset + responses.size();
        }
        if (resultListener != null) {
            // Called even when responses is null, so the listener must accept a null list.
            resultListener.showFolders(responses, isFirstPage, isNextPage);
        }
    }

    /**
     * Types other than these three submit nothing; phishing and message reports share taskId, so
     * the later one replaces the stored id.
     */
    public void startTaskForType(ReportType reportType, String emailAddress) {
        if (reportType == ReportType.ESPAM) {
            spamTaskId = TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, emailAddress, ReportType.ESPAM), new SpamTaskCallback());
        } else if (reportType == ReportType.EPHISHING) {
            taskId = TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, emailAddress, ReportType.EPHISHING), new PhishingTaskCallback());
        } else if (reportType == ReportType.EMESSAGE) {
            taskId = TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, emailAddress, ReportType.EMESSAGE), new MessageTaskCallback());
        }
    }

    public void setResultListener(ExchangeFoldersCallback resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The three inner callbacks only forward the result code to the presenter, if one is set, and
     * ignore progress.
     */
    private class PhishingTaskCallback implements TaskCallback<Void, Void> {
        @Override
        public void onTaskFinished(int result, Void entity) {
            if (presenter != null) {
                presenter.onPhishingResult(result);
            }
        }

        @Override
        public void onTaskInProgress(Void entity) {
        }
    }

    private class SpamTaskCallback implements TaskCallback<Void, Void> {
        @Override
        public void onTaskFinished(int result, Void entity) {
            if (presenter != null) {
                presenter.onSpamResult(result);
            }
        }

        @Override
        public void onTaskInProgress(Void entity) {

        }
    }

    private class MessageTaskCallback implements TaskCallback<Void, Void> {
        @Override
        public void onTaskFinished(int result, Void entity) {
            if (presenter != null) {
                presenter.onMessageResult(result);
            }
        }

        @Override
        public void onTaskInProgress(Void entity) {

        }
    }
}
