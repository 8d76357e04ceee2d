/*
 * Shows the archived-folder message list on top of the shared list presenter. An
 * ExchangeMessagePager built in createDataSource loads pages and calls back into showFolders,
 * which converts each returned entry into a list row, records the rows whose details are still
 * pending and hands the rows to the fragment. onFolderLoaded either restarts from the first page
 * when no rows are held or re-renders the held rows. The search token set through setToken goes to
 * the pager as search text and into the detail bundle of each opened message.
 */
package com.ixreto.email.listpresenter;

import android.os.Bundle;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersMessagesResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.email.callback.ExchangeFoldersCallback;
import com.ixreto.email.list.ExchangeMessagePager;
import com.ixreto.email.list.ListLoader;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;

import java.util.List;

public class ArchivedEmailListPresenter extends BaseEmailListPresenter implements ExchangeFoldersCallback {
    /**
     * Search token; addExtras copies it into every detail bundle built by openMessage.
     */
    String token;
    ExchangeMessagePager archiveSource;

    public ArchivedEmailListPresenter(AbstractEmailPullListFragment view) {
        super(view);
    }

    /**
     * Converts each entry with the fragment's resources and appends it; an id with no merged
     * detail in messageMap yet is recorded in pendingIds. Entries are skipped while the fragment
     * or its activity is gone or finishing, because conversion needs the fragment's resources.
     */
    private void addMessages(List<ExchangeFoldersMessagesResponse> messages) {
        if ((messages != null) && (!messages.isEmpty())) {
            for (ExchangeFoldersMessagesResponse data : messages) {
                if ((listFragment == null) || (listFragment.getActivity() == null) || (listFragment.getActivity().isFinishing())) {
                    continue;
                }

                FetchMessageBatchResponse pendingMessage = data.convertToFetchMessageBatchResponse(listFragment.getResources());
                this.messages.add(pendingMessage);

                if (messageMap.get(pendingMessage.getId()) == null) {
                    pendingIds.add(pendingMessage.getId());
                }
            }
        }
    }

    @Override
    protected void addExtras(Bundle detailsBundle, MessageDetailResponse detailResponse) {
        detailsBundle.putString("token", token);
    }

    public void setToken(String token) {
        this.token = token;
        // archiveSource already exists here, because the base constructor ran createDataSource.
        archiveSource.setSearchText(this.token);
    }

    /**
     * Runs from the base constructor, before this class's field initializers; archiveSource has no
     * initializer, so the assignment made here survives, whereas adding one would overwrite it.
     */
    @Override
    protected ListLoader createDataSource() {
        archiveSource = new ExchangeMessagePager(listFragment.getActivity());
        archiveSource.setCallback(this);
        archiveSource.setResultListener(this);
        archiveSource.setSectionTitle("Archived Folder");

        return archiveSource;
    }

    /**
     * Both arguments are ignored. With no rows held, the paging flags are reset as for a fresh
     * start and the first page is requested; otherwise the held rows are re-rendered and a
     * deferred load, if any, is resumed.
     */
    @Override
    public void onFolderLoaded(boolean isDeleted, String token) {
        if ((messages == null) || (messages.isEmpty())) {
            errorHappened = false;
            pendingLoad = false; //try again
            hasMore = true; //in order to load more
            idle = false;
            listFragment.showProgress();
            pendingIds.clear();
            dataSource.loadFirstPage();
        } else {
            boolean queryOnly = false;
            listFragment.addEmailBatch(getMessages(queryOnly), copyIds(pendingIds), true);

            if (pendingLoad) {
                loadMoreIfNeeded();
            }
        }
    }

    @Override
    public void showFolders(List<ExchangeFoldersMessagesResponse> emailMessages, boolean invalidToken, boolean skip) {
        if ((listFragment != null) && (listFragment.isFragmentActive())) {
            // A non-skip call or an invalid token replaces the list instead of appending to it; an
            // invalid token also drops every merged detail.
            if (invalidToken || (!skip)) {
                messages.clear();
                pendingIds.clear();
            }

            if (invalidToken) {
                messageMap.clear();
            }

            listFragment.onFilterChanged(false);
            // A full page means another may exist: 25 or more entries gives true, 24 gives false,
            // and null gives false.
            hasMore = ((emailMessages != null) && (25 <= emailMessages.size()));

            addMessages(emailMessages);
            boolean queryOnly = false;
            List<FetchMessageBatchResponse> messages = getMessages(queryOnly);

            if (invalidToken) {
                listFragment.stopRefreshing();
            }
            listFragment.hideProgress();

            pendingLoad = false;

            listFragment.selectPosition(listFragment.addEmailBatch(messages, copyIds(pendingIds), skip));

            if ((messages == null) || (messages.isEmpty())) {
                listFragment.showList();
            }

            loadingMore = false;
        }
    }
}
