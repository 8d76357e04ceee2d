/*
 * Shows the results of a search together with a command bar that describes the criteria and offers
 * two commands. Criteria travel to and from AdvancedSearchActivity through PendingPayloadHolder.
 * onCreate takes a waiting payload into the presenter, while editSavedSearch and
 * refineRecentSearch store the current criteria before launching that screen with request code
 * 1005. Whether the results belong to a saved or a recent search is kept in savedSearchName and
 * the presenter's save mode. onCreateView sets this from the arguments, onSearchSaved switches to
 * saved and onSearchDeleted switches back to unsaved.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.email.listpresenter.SearchResultPresenter;
import com.ixreto.presenter.emaillist.action.SearchAction;
import com.ixreto.mailbox.search.adapters.EmailListAdapter;
import com.ixreto.search.criteria.XmlQuery;
import com.ixreto.search.format.SearchDescriber;
import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.msa.v3.application.presentation.views.activities.AdvancedSearchActivity;
import com.ixreto.msa.v3.application.presentation.views.dialogs.ConfirmDialogFragment;
import com.ixreto.msa.v3.application.presentation.views.dialogs.SaveSearchDialogFragment;

public class SearchResultEmailListFragment extends AbstractSearchableEmailListFragment
{
    private SearchResultPresenter presenter;

    private TextView descriptionText;

    private TextView leftCommandText;

    private TextView rightCommandText;

    /**
     * Display name of the saved search; null until it is set from the arguments or by
     * onSearchSaved, and onCreateView treats null as a recent search.
     */
    private String savedSearchName;

    public void editSavedSearch(String savedSearchId)
    {
        // The current criteria are stored before the launch so they are waiting when the advanced
        // search screen starts.
        PendingPayloadHolder.setPendingPayload(presenter.getCriteria());

        Intent intent = new Intent(getActivity(), AdvancedSearchActivity.class);
        intent.putExtra("param", "SavedSearches");
        intent.putExtra("SavedSearchId", savedSearchId);
        intent.putExtra("SavedSearchName", savedSearchName);
        getActivity().startActivityForResult(intent, 1005);

    }

    public void onSearchSaved(SavedSearchResponse response, XmlQuery serializedSearch)
    {
        if (null != getArguments())
        {
            // We have now saved the recent search - it is no longer a recent search
            getArguments().remove("RecentSearchPosition");
        }
        // Records the new name and id, keeps the serialized criteria, and leaves save mode so the
        // results count as a saved search.
        savedSearchName = response.getName();
        presenter.setSavedSearchName(response.getId());
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_search_saved), Toast.LENGTH_SHORT).show();
        // Maintain the current criteria
        presenter.setCriteria(serializedSearch);
        presenter.setSaveMode(false);
    }

    public void onSearchDeleted()
    {
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_search_deleted), Toast.LENGTH_SHORT).show();
        // Index -1 and save mode true return the presenter to an unsaved search.
        presenter.setSavedSearchIndex(-1);
        presenter.setSaveMode(true);

        // Set the fragment to the SearchEmptyFragment
        Activity a = getActivity();
        // Switching to the empty search screen happens only with a live MainActivity host and an
        // attached fragment.
        if (a instanceof MainActivity && !a.isFinishing() && isAdded())
        {
            ((MainActivity) a).showSearchEmptyFragment();
        }
    }

    public void refineRecentSearch(int position)
    {
        // Uses the same hand-off as editSavedSearch, but opens the advanced search in refine mode
        // and passes the recent-search position.
        PendingPayloadHolder.setPendingPayload(presenter.getCriteria());

        Intent intent = new Intent(getActivity(), AdvancedSearchActivity.class);
        intent.putExtra("param", "AdvancedSearch");
        intent.putExtra("SerializedMuseXMLSearchActionRefine", true);
        intent.putExtra("RecentSearchPosition", position);
        getActivity().startActivityForResult(intent, 1005);
    }

    public void showSaveSearchDialog(SaveSearchDialogFragment.SaveSearchListener listener)
    {
        boolean stateAvailable = isFragmentActive();
        if (!stateAvailable)
        {
            return;
        }
        String title = getResources().getString(R.string.uem_search_saved_name_prompt_title);

        // Prefills the name from the shown description, or an empty string before the command bar
        // exists.
        String prefillName = descriptionText == null ? "" : descriptionText.getText().toString();
        SaveSearchDialogFragment saveDialog = SaveSearchDialogFragment.newInstance(title, prefillName);

        saveDialog.setListener(listener);
        saveDialog.show(getFragmentManager(), "TAG_DIALOG_SAVE");
    }

    public void showDeleteSearchDialog(ConfirmDialogFragment.ConfirmListener listener)
    {
        String title = "";
        // The body is the delete prompt formatted with savedSearchName, then a newline, then the
        // body text; the title stays empty.
        String body = String.format(getResources().getString(R.string.uem_search_saved_delete_prompt_title), savedSearchName) + "\n" + getResources().getString(R.string.uem_search_saved_delete_prompt_body);

        // Nothing is shown when the fragment is not active.
        boolean stateAvailable = isFragmentActive();
        if (!stateAvailable)
        {
            return;
        }
        ConfirmDialogFragment deleteDialog = ConfirmDialogFragment.newInstance(title, body);
        deleteDialog.setListener(listener);
        deleteDialog.show(getFragmentManager(), "TAG_DIALOG_CONFIRM");
    }

    public void updateCommands(SearchAction cmdObject)
    {
        // Describes the current criteria with dates by name and the saved name, if any; each view
        // is skipped when the command bar was absent.
        if (descriptionText != null)
        {
            SearchDescriber describer = new SearchDescriber(getActivity());
            descriptionText.setText(describer.describeCriteria(savedSearchName, presenter.getCriteria(), DateUtils.DateDisplayMode.EDatesByName));
        }
        if (rightCommandText != null)
        {
            // The right text carries the command's primary action, and the left text carries its
            // secondary action.
            rightCommandText.setText(getResources().getString(cmdObject.getPrimaryTitleResId()));
            rightCommandText.setOnClickListener(cmdObject.getPrimaryClickListener());
        }
        if (leftCommandText != null)
        {
            leftCommandText.setText(getResources().getString(cmdObject.getSecondaryTitleResId()));
            leftCommandText.setOnClickListener(cmdObject.getSecondaryClickListener());
        }
    }

    /***************************** Fragment Life Cycle Overrides ******************************/
    @Override
    protected BaseEmailListPresenter createPresenter()
    {
        // Keeps a typed reference so this fragment can read and change the criteria and save
        // state.
        presenter = new SearchResultPresenter(this);
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If we came here from advanced search we can have a payload
        if (PendingPayloadHolder.hasPendingPayload())
        {
            presenter.setCriteria(PendingPayloadHolder.takePendingPayload());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View searchCommandBar = view.findViewById(R.id.msa_message_list_search_command_actionbar);
        if (searchCommandBar != null)
        {
            // The command bar and separator are made visible here because this list shows the
            // search description and commands.
            searchCommandBar.setVisibility(View.VISIBLE);
            descriptionText = (TextView) searchCommandBar.findViewById(R.id.searchDescriptionTV);
            leftCommandText = (TextView) searchCommandBar.findViewById(R.id.searchCommandLeftTV);
            rightCommandText = (TextView) searchCommandBar.findViewById(R.id.searchCommandRightTV);

        }

        View action_bar_separator = view.findViewById(R.id.msa_message_list_actionbar_separator);
        if (action_bar_separator != null)
        {
            action_bar_separator.setVisibility(View.VISIBLE);
        }

        Bundle args = getArguments();
        // The save state is set only when arguments exist and criteria are loaded.
        if (null != args && presenter.getCriteria() != null)
        {

            String searchSourceName = args.getString("param");

            // A saved search takes its name and id from the arguments and leaves save mode.
            if ("SavedSearches".equals(searchSourceName))
            {
                savedSearchName = args.getString("SavedSearchName");
                presenter.setSavedSearchName(args.getString("SavedSearchId"));
                presenter.setSaveMode(false);
            }
            else if (savedSearchName == null)
            {
                // Any other source with no saved name is treated as a recent search; Bundle.getInt
                // gives 0 when the position is absent, and save mode is turned on so the search
                // can be saved.
                int recentSearchPosition = args.getInt("RecentSearchPosition");
                presenter.setSavedSearchIndex(recentSearchPosition);
                presenter.setSaveMode(true);
            }
        }
        return view;
    }

    @Override
    protected void setupAdapter(EmailListAdapter adapter)
    {
        // Display mode 4 sets this list apart from the on-hold (2) and sent-items (3) lists.
        adapter.setDisplayMode(4);
    }


}
