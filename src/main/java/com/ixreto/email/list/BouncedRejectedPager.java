package com.ixreto.email.list;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.api.onhold.BouncedOrRejectedTask;
import com.ixreto.api.onhold.BouncedRetrieveTask;
import com.ixreto.api.onhold.RejectedTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.api.service.MessageApi.MailboxType;

import java.util.LinkedHashMap;

/**
 * Lists bounced or rejected messages. A page token reported by the running task is kept and
 * reused by loadNextPage.
 */
public class BouncedRejectedPager extends PageTracker implements ListLoader, TaskCallback<String, LinkedHashMap<String, MessageBouncedRejectedResponse>> {
    private final Activity activity;
    private ResultListener listener;
    private MailboxType bounceType;
    private String taskId;
    private String pageToken;
    private boolean isFirstPage;
    private boolean isNextPage;

    public BouncedRejectedPager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Start a listing task
     */
    private void startLoad() {
        BouncedOrRejectedTask task;
        // bounceType must be set before loading, and any type other than EBounced lists rejected
        // messages.
        if (bounceType.equals(MailboxType.EBounced)) {
            task = new BouncedRetrieveTask(activity, pageToken);
        } else {
            task = new RejectedTask(activity, pageToken);
        }
        taskId = TaskManager.getInstance().submitTask(task, this);
    }

    @Override
    public void cancel() {
        if (taskId != null) {
            TaskManager.getInstance().cancelTask(taskId);
            taskId = null;
        }
        this.isFirstPage = this.isNextPage = false;
    }

    @Override
    public void loadFirstPage() {
        beginPage(PageType.FIRST_PAGE);
        cancel();
        isFirstPage = true;
        isNextPage = false;
        // First page and reload clear the page token, so a previous token never carries over.
        pageToken = null;
        startLoad();
    }

    @Override
    public void loadNextPage() {
        beginPage(PageType.NEXT_PAGE);
        cancel();
        isFirstPage = false;
        isNextPage = true;
        startLoad();
    }

    @Override
    public void reload() {
        beginPage(PageType.FIRST_PAGE);
        cancel();
        isFirstPage = false;
        isNextPage = false;
        pageToken = null;
        startLoad();
    }

    @Override
    public void setPageToken(String token) {
        this.pageToken = token;
    }

    public void setBounceType(MailboxType bounceType) {
        this.bounceType = bounceType;
    }

    @Override
    public void onTaskFinished(int result, LinkedHashMap<String, MessageBouncedRejectedResponse> bouncedRejectedResponses) {
        // taskId is cleared first so that a later cancel does not target a finished task.
        taskId = null;
        if (listener != null) {
            // searchPage is true only when a non-empty page token is held at finish time.
            listener.onPageLoaded(result, bouncedRejectedResponses, isFirstPage, isNextPage, pageToken != null && pageToken.length() > 0);
        }
    }

    @Override
    public void onTaskInProgress(String token) {
        // The task may replace the page token while it runs. That value is reported on finish and
        // reused by loadNextPage.
        pageToken = token;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        void onPageLoaded(int result, LinkedHashMap<String, MessageBouncedRejectedResponse> bouncedRejectedResponses, boolean isFirstPage, boolean isNextPage, boolean searchPage);
    }
}
