/*
 * Lists the messages of one archive folder, the one given in the fragment arguments, through an
 * ArchivedEmailListPresenter. createPresenter runs inside super.onCreate, so folderPresenter
 * already exists when onCreate reads the folder id and hands it to the presenter as its token. The
 * toolbar offers reopening the folder picker, which receives the current folder id, and an
 * advanced search limited to this folder. The search item is styled from the
 * "Archive.Search.Advanced" permission.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFolderIsolatedNode;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.listpresenter.ArchivedEmailListPresenter;
import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.search.criteria.Mailbox;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.msa.v3.application.presentation.views.activities.AdvancedSearchActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ArchiveFoldersActivity;

import java.util.HashSet;

public class ArchiveFolderEmailListFragment extends AbstractEmailPullListFragment {
    /**
     * Same object as the inherited presenter, kept with its concrete type so setToken can be
     * called.
     */
    ArchivedEmailListPresenter folderPresenter;
    /**
     * Null when the fragment has no arguments; both menu actions pass it on.
     */
    String folderId;

    @Override
    protected BaseEmailListPresenter createPresenter() {
        this.folderPresenter = new ArchivedEmailListPresenter(this);
        return this.folderPresenter;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.folderId = arguments.<ExchangeFolderIsolatedNode>getParcelable("selectedExchangeFolder").getId();
            this.folderPresenter.setToken(this.folderId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_archivefolders_list_toolbar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_archivefolders_reopen: {
                Intent intent = new Intent(this.getActivity(), ArchiveFoldersActivity.class);
                intent.putExtra("lastOpenedToken", this.folderId);
                intent.putExtra("service_messenger", ((MainActivity) this.getActivity()).getServiceMessenger());
                // Started from the activity, so the result for request 1002 arrives in the
                // activity's onActivityResult, not in this fragment.
                this.getActivity().startActivityForResult(intent, 1002);
                return true;
            }
            case R.id.action_archivefolders_search: {
                // The session key names the mailbox to search; without a non-empty key the click
                // is still consumed but nothing opens.
                String searchStr = AuthRegistry.getInstance().getSession().getKey();
                if (searchStr != null && searchStr.length() > 0) {
                    Mailbox mailbox = new Mailbox(searchStr);
                    mailbox.setExchangeFolderId(this.folderId);
                    HashSet<Mailbox> set = new HashSet<>();
                    set.add(mailbox);
                    XmlQuery query = new XmlQuery();
                    query.getMetadata().setMailboxes(set);
                    // The query is not put into the intent; it is left in PendingPayloadHolder
                    // before AdvancedSearchActivity starts with request 1005.
                    PendingPayloadHolder.setPendingPayload(query);
                    Intent intent = new Intent(this.getActivity(), AdvancedSearchActivity.class);
                    intent.putExtra("param", "AdvancedSearch");
                    this.getActivity().startActivityForResult(intent, 1005);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity parent = this.getActivity();
        if (parent != null && !parent.isFinishing() && this.isAdded()) {
            MenuItemStyler.applyMenuItemState(this.getResources(),
                    menu.findItem(R.id.action_archivefolders_search),
                    AuthRegistry.getInstance().isAllowed("Archive.Search.Advanced"));
        }
    }
}
