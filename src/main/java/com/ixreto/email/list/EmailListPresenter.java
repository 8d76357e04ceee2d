/*
 * Drives a paged email list in which subclasses implement reloadList to start the page load, while
 * this class keeps the page flags, token, total and search query they share. loadFirstPage,
 * loadNextPage and reload each call beginPage, then cancel, then set firstPage and nextPage, so
 * the flags that callbacks read describe the request in flight. Page data arrives through
 * onTaskInProgress, which updates the token and total and forwards summaries to the
 * EmailListCallback. onTaskFinished forwards fetched batches. The two report methods submit report
 * tasks whose inner listeners forward result codes to the ActionCallback and call trackScreen when
 * the result is 0.
 */
package com.ixreto.email.list;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.data.cache.ExchangeFolderLoader;
import com.ixreto.data.cache.FoldersCallback;
import com.ixreto.email.callback.ActionCallback;
import com.ixreto.email.callback.EmailListCallback;
import com.ixreto.account.task.LoadAccountAdvancedDataTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.api.task.AbuseReportApiCallTask;
import com.ixreto.app.api.message.onhold.AdminOnHoldReportMessageTask;
import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.msa.v3.application.presentation.extras.ThreatCategory;

import java.util.List;
import java.util.Map;

public abstract class EmailListPresenter
        extends PageTracker
        implements ListLoader, TaskCallback<Pair<List<EmailSummaryResponse>, Pair<String, Integer>>, Map<String, FetchMessageBatchResponse>> {

    /**
     * Used as the context of every submitted task, and checked in reload so that no work is done
     * for a closing screen.
     */
    protected final Activity activity;

    /**
     * May stay null, and every forward to it checks for null first, so results that arrive before
     * setPageCallback are dropped.
     */
    private EmailListCallback pageCallback;
    private ActionCallback actionListener;

    /**
     * Null until a page reports a non-zero count, after which it keeps the last non-zero value.
     */
    protected Integer total;
    protected boolean firstPage;
    protected boolean nextPage;
    /**
     * Null means start from the beginning, and a null or empty value after a page means no further
     * pages.
     */
    protected String pageToken;
    /**
     * Holds the id of the running page or reload task, or null when none is running; cancel()
     * nulls it, and reload's callback relies on that to detect a superseded reload.
     */
    protected String pageTaskId;
    protected String searchQuery;
    private String phishingTaskId;
    private String malwareTaskId;
    private String spamTaskId;

    protected EmailListPresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void cancel() {
        if (pageTaskId != null) {
            TaskManager.getInstance().cancelTask(pageTaskId);
            pageTaskId = null;
        }
        if (phishingTaskId != null) {
            TaskManager.getInstance().cancelTask(phishingTaskId);
            phishingTaskId = null;
        }
        if (spamTaskId != null) {
            TaskManager.getInstance().cancelTask(spamTaskId);
            spamTaskId = null;
        }

        // cancel() leaves both flags false, so callers that need a first or next page must set
        // them after calling it.
        nextPage = false;
        firstPage = false;
    }

    @Override
    public void loadFirstPage() {
        beginPage(PageType.FIRST_PAGE);
        cancel();

        firstPage = true;
        nextPage = false;
        // Clearing the token makes reloadList start from the beginning of the list.
        pageToken = null;
        reloadList();
    }

    @Override
    public void loadNextPage() {
        beginPage(PageType.NEXT_PAGE);
        cancel();

        // The token from the previous page is kept, so reloadList continues where that page ended.
        firstPage = false;
        nextPage = true;
        reloadList();
    }

    @Override
    public void reload() {
        beginPage(PageType.FIRST_PAGE);
        cancel();

        // Both flags false mark the results as a refresh rather than a first or appended page when
        // showEmails is called.
        firstPage = false;
        nextPage = false;
        pageToken = null;
        // wait onTaskFinished and reload messageList
        FoldersCallback updateTaskCallback = new FoldersCallback(new TaskCallback<Void, Void>() {
            @Override
            public void onTaskInProgress(Void data) {
                //unused
            }

            @Override
            public void onTaskFinished(int result, Void data) {
                // A later cancel() or page request nulls pageTaskId, so a superseded reload stops
                // here; without a session, neither the folders nor the list are reloaded.
                if (activity.isFinishing() || pageTaskId == null) return;
                AuthService authService = AuthManager.getInstance().getSession();
                if (authService != null) {
                    Entity entity = authService.getSession();
                    // refresh folderList
                    new ExchangeFolderLoader(activity).loadFolders(entity);
                    // reload messageList
                    reloadList();
                }
            }
        });
        // The id is stored so cancel() can stop the advanced-data load and so the callback can
        // tell that no cancel happened in between.
        pageTaskId = TaskManager.getInstance().submitTask(new LoadAccountAdvancedDataTask(activity), updateTaskCallback);
    }

    @Override
    public void setPageToken(String token) {
        pageToken = token;
    }

    /**
     * Unboxes total, so call it only after a page has reported a non-zero count; otherwise it
     * throws NullPointerException.
     */
    public int getTotal() {
        return (total);
    }

    @Override
    public void onTaskFinished(int result, Map<String, FetchMessageBatchResponse> messagesMap) {
        // Clearing the id first means a later cancel() skips this finished task; the batch is
        // passed on with the nextPage flag of the request.
        pageTaskId = null;
        if (pageCallback != null) {
            pageCallback.onBatchFetched(result, messagesMap, nextPage);
        }
    }

    @Override
    public void onTaskInProgress(Pair<List<EmailSummaryResponse>, Pair<String, Integer>> data) {
        if (null != data) {
            recordPageResult(0, activity);

            // data.second pairs the next-page token with the total count, and a missing pair
            // clears the token, which ends paging.
            pageToken = data.second != null ? data.second.first : null;
            // A null or zero count keeps the earlier total; for example, if a page reports 0 after
            // an earlier 42, total stays 42.
            if (data.second != null && data.second.second != null && data.second.second != 0) {
                total = data.second.second;
            }
            // The token and total are updated even when there is no callback or no summary list;
            // the summaries themselves are forwarded only when both exist.
            if (pageCallback != null && data.first != null) {

                // pageToken can be null
                // Send the EmailSummaryResponse list with next page availability
                pageCallback.showEmails(data.first, firstPage, nextPage, (pageToken != null && pageToken.length() > 0) ? true : false);
            }
        }
    }

    /**
     * Categories other than spam, phishing and malware submit nothing. Each submission overwrites
     * the stored id for its kind, so cancel() reaches only the latest spam or phishing report.
     */
    public void reportMessage(ThreatCategory threatCategory, String messageId) {
        if (threatCategory == ThreatCategory.ESpam) {
            spamTaskId = TaskManager.getInstance().submitTask(new AdminOnHoldReportMessageTask(activity, messageId, ThreatCategory.ESpam), new SpamListener());
        } else if (threatCategory == ThreatCategory.EPhishing) {
            phishingTaskId = TaskManager.getInstance().submitTask(new AdminOnHoldReportMessageTask(activity, messageId, ThreatCategory.EPhishing), new PhishingListener());
        } else if (threatCategory == ThreatCategory.EMalware) {
            malwareTaskId = TaskManager.getInstance().submitTask(new AdminOnHoldReportMessageTask(activity, messageId, ThreatCategory.EMalware), new MalwareListener());
        }
    }

    /**
     * An EMESSAGE report stores its id in phishingTaskId, so cancel() also stops it; any other
     * report type submits nothing.
     */
    public void reportEmailMessage(ReportType reportType, String messageId) {
        if (reportType == ReportType.ESPAM) {
            spamTaskId = TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, messageId, ReportType.ESPAM), new SpamListener());
        } else if (reportType == ReportType.EPHISHING) {
            phishingTaskId = TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, messageId, ReportType.EPHISHING), new PhishingListener());
        } else if (reportType == ReportType.EMESSAGE) {
            phishingTaskId = TaskManager.getInstance().submitTask(new AbuseReportApiCallTask(activity, messageId, ReportType.EMESSAGE), new MessageActionListener());
        }
    }

    public void setPageCallback(EmailListCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void setActionListener(ActionCallback actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Subclasses start the page load here from pageToken, searchQuery and the flags; this class
     * serves as the TaskCallback type for page tasks that report summaries with a token and count
     * pair, then fetched batches.
     */
    public abstract void reloadList();

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Only forwards the result code, with no screen tracking, unlike the spam, phishing and
     * malware listeners.
     */
    private class MessageActionListener implements TaskCallback<Void, Void> {

        @Override
        public void onTaskFinished(int result, Void data) {
            if (actionListener != null) {
                actionListener.onMessageResult(result);
            }
        }

        @Override
        public void onTaskInProgress(Void data) {
            // unused
        }
    }

    private class SpamListener implements TaskCallback<Void, Void> {

        @Override
        public void onTaskFinished(int result, Void data) {
            if (actionListener != null) {
                actionListener.onSpamResult(result);
            }
            // Result 0 counts as success, and only then is the spam report tracked.
            if (result == 0) {
                trackScreen(activity, ThreatCategory.ESpam);
            }
        }

        @Override
        public void onTaskInProgress(Void data) {
            // unused
        }
    }

    private class PhishingListener implements TaskCallback<Void, Void> {

        @Override
        public void onTaskFinished(int result, Void data) {
            if (actionListener != null) {
                actionListener.onPhishingResult(result);
            }
            // Result 0 counts as success, and only then is the phishing report tracked.
            if (result == 0) {
                trackScreen(activity, ThreatCategory.EPhishing);
            }
        }

        @Override
        public void onTaskInProgress(Void data) {
            // unused
        }
    }

    private class MalwareListener implements TaskCallback<Void, Void> {

        @Override
        public void onTaskFinished(int result, Void data) {
            if (actionListener != null) {
                actionListener.onMalwareResult(result);
            }
            // Result 0 counts as success, and only then is the malware report tracked.
            if (result == 0) {
                trackScreen(activity, ThreatCategory.EMalware);
            }
        }

        @Override
        public void onTaskInProgress(Void data) {
            // unused
        }
    }
}
