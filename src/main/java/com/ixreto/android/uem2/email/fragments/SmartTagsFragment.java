/*
 * Shows the account's smart folders as an expandable list, with a second list that holds search
 * results. On view creation it reads the last opened token from the arguments and calls
 * loadFolders. loadFolders takes the list from the AuthRegistry cache, keyed by the lowercased
 * account key, or submits a RetrieveSmartTagListApiCallTask through TaskManager. Either path ends
 * in showFolders, which builds a FoldersAdapter and a FolderSearchAdapter that wraps it. Typing a
 * query hides the tree, filters the search list and reports the result count back through
 * onFilterComplete. While a task is in flight, pendingTaskId holds its id, and onDestroyView
 * cancels it and nulls the list views, so later callbacks check them before use.
 */
package com.ixreto.android.uem2.email.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SmartFolderResponse;
import com.ixreto.android.uem2.application.ui.ListViewWithFixedPosition;
import com.ixreto.android.uem2.email.fragments.cache.ReloadableFragment;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.dialogs.RetrieveSmartTagListApiCallTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.views.activities.SecureActivity;
import com.ixreto.android.uem2.folders.adapters.FolderSearchAdapter;
import com.ixreto.android.uem2.folders.adapters.FoldersAdapter;

import java.util.List;

/**
 * Shows the list of smart tags.
 */
public class SmartTagsFragment extends ReloadableFragment implements Filter.FilterListener {

    /**
     * listView holds the FoldersAdapter tree and searchListView the FolderSearchAdapter; only one
     * of the two is visible at a time, and both are null after onDestroyView.
     */
    private ListViewWithFixedPosition listView, searchListView;
    /**
     * Captured in onPrepareOptionsMenu; until then showMenuItems and hideMenuItems do nothing. The
     * code assumes the menu has at least two items.
     */
    private Menu optionsMenu;
    /**
     * Kept so showLoading and hideLoading can find the loading indicator from task callbacks,
     * which run outside onCreateView.
     */
    private View rootView;

    /*The token name of the folder that we last opened, so we can select and scroll to it*/
    private String lastOpenedToken = "";
    /**
     * The task most recently handed to TaskManager; it is cleared together with pendingTaskId when
     * the view is destroyed.
     */
    private RetrieveSmartTagListApiCallTask loadingDialog;
    /**
     * Non-null only while a fetch is in flight; every task callback clears it first, and a retry
     * overwrites it with the new id.
     */
    private String pendingTaskId = null;

    /**
     * The order matters: rootView and both list views must be assigned before loadFolders, because
     * showLoading needs rootView and a cache hit calls showFolders right away, which needs the
     * lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setRetainInstance(true); // this allows us maintain the state of this fragment
        setHasOptionsMenu(true); // enables the expand/close all menu items

        /*setup the layout and views*/
        View rootView = inflater.inflate(R.layout.folders_list, parent, false);
        this.rootView = rootView;

        // Bundle.getString returns null when the key is absent, which replaces the "" initial
        // value; getArguments() must be non-null here.
        lastOpenedToken = getArguments().getString("lastOpenedToken");
        listView = (ListViewWithFixedPosition) rootView.findViewById(R.id.uem_folders_list);
        searchListView = (ListViewWithFixedPosition) rootView.findViewById(R.id.uem_folders_list_search);
        //Fetch folders, from the cache when available
        loadFolders();
        setupSearch(rootView);
        return rootView;
    }

    /**
     * Cancels the in-flight fetch through TaskManager and drops the list views; the text watcher,
     * the cancel button and showFolders all check for a live view or non-null lists before
     * touching them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pendingTaskId != null) {
            TaskManager.getInstance().cancelTask(pendingTaskId);
            pendingTaskId = null;
            loadingDialog = null;
        }
        searchListView = null;
        listView = null;
    }

    /**
     * i is the number of filtered results; zero or fewer shows the no-result view in listView's
     * parent, otherwise hides it. For example, a query matching 3 folders hides it.
     */
    @Override
    public void onFilterComplete(int i) {
        if (listView == null) return;
        LinearLayout parent = (LinearLayout) listView.getParent();

        if (parent == null) return;
        if (i <= 0) {
            parent.findViewById(R.id.uem_no_result).setVisibility(View.VISIBLE);
        } else {
            parent.findViewById(R.id.uem_no_result).setVisibility(View.GONE);
        }
    }
    
    //region Show & Hide ActionBar Menu Items
    public void showMenuItems() {
        // Items 0 and 1 are the expand all and close all actions, as set in onPrepareOptionsMenu.
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(true);
            optionsMenu.getItem(1).setVisible(true);
        }
    }

    /**
     * Called when the search text becomes non-empty; showMenuItems reverses it when the text is
     * cleared or search is cancelled.
     */
    public void hideMenuItems() {
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setVisible(false);
            optionsMenu.getItem(1).setVisible(false);
        }
    }
    //endregion
    
    /**
     * This menu handles the expand/close all icons menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        // When the fragment is detached or its activity is finishing, the menu is not stored and
        // its items are left unchanged.
        if (activity == null ||activity.isFinishing() || !isAdded()) {
            return;
        }

        optionsMenu = menu;
        optionsMenu.getItem(0).setVisible(true); //expand all
        optionsMenu.getItem(1).setVisible(true); //close all
    }

    /**
     * Both handled actions return true even when the adapter is not yet a FoldersAdapter, for
     * example before loading finishes, so the event is consumed without effect; other ids go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_expand_all) {
            if (listView.getAdapter() instanceof FoldersAdapter) {
                ((FoldersAdapter) listView.getAdapter()).expandAll();
            }
            return true;
        } else if (itemId == R.id.action_close_all) {
            if (listView.getAdapter() instanceof FoldersAdapter) {
                ((FoldersAdapter) listView.getAdapter()).setExpandedLevel(0);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                params.leftMargin = 0;
                listView.setLayoutParams(params);
                listView.smoothScrollToPosition(0);
                listView.invalidate();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires row taps, the keyboard action, live filtering and the cancel button. It must run after
     * the list views are assigned, because the listeners reference them.
     */
    private void setupSearch(View rootView) {
        // expand/collapse sub rows on item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // toggleSubRows reports whether the rows changed; only then is the tapped row
                // snapped back into place. This assumes the adapter has already been set by
                // showFolders.
                if (((FoldersAdapter) listView.getAdapter()).toggleSubRows(position)) {
                    listView.snapToPosition(position);
                }
            }
        });

        //tint the search icon
        ImageView closeButton = rootView.findViewById(R.id.folder_list_search_icon);
        // The icon is optional in the layout; when present it is tinted with the text_icon colour.
        if (closeButton != null) {
            closeButton.setColorFilter(getResources().getColor(R.color.text_icon), PorterDuff.Mode.SRC_IN);
        }
        
        final EditText searchText = rootView.findViewById(R.id.uem_folders_search_text);

        // For IME actions event is usually null, so it is checked before its fields are read.
        // Because && binds tighter than ||, the Enter key-down test forms one alternative. Any of
        // the three hides the keyboard and consumes the action.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 //a way to hide a soft keyboard on enter clicked
                 if (actionId == EditorInfo.IME_ACTION_NEXT ||
                         actionId == EditorInfo.IME_ACTION_DONE ||
                         event != null &&
                         event.getAction() == KeyEvent.ACTION_DOWN &&
                         event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                     InputMethodManager in = (InputMethodManager) getActivity().
                             getSystemService(Context.INPUT_METHOD_SERVICE);

                     in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                     return true;
                 }
                 return false;
             }
        });
        
        // Only afterTextChanged does any work; it switches between the tree and the search list on
        // every edit.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // getView() is null after the view is destroyed, and the list fields may already
                // be null then.
                if (getView() != null) {
                    // A non-empty query hides the tree, puts its adapter in flat mode, shows the
                    // search list and filters it with this fragment as listener, so
                    // onFilterComplete updates the no-result view.
                    if (editable.length() > 0) {
                        listView.setVisibility(View.GONE);
                        if (listView.getAdapter() instanceof FoldersAdapter) {
                            ((FoldersAdapter) listView.getAdapter()).setFlatMode(true);
                        }
                        searchListView.setVisibility(View.VISIBLE);
                        if (searchListView.getAdapter() instanceof FolderSearchAdapter) {
                            ((FolderSearchAdapter) searchListView.getAdapter()).getFilter().filter(editable.toString(), SmartTagsFragment.this);
                        }
                        hideMenuItems();
                    } else {
                        // This runs while listView is still GONE from the query branch, so
                        // updateEmptyState skips its snap and only sets the no-result view from
                        // the tree's adapter.
                        updateEmptyState();
                        searchListView.setVisibility(View.GONE);
                        if (listView.getAdapter() instanceof FoldersAdapter) {
                            ((FoldersAdapter) listView.getAdapter()).setFlatMode(false);
                        }
                        listView.setVisibility(View.VISIBLE);
                        // Filtering with "" resets the search adapter; no listener is passed, so
                        // onFilterComplete does not override the state that updateEmptyState just
                        // set.
                        if (searchListView.getAdapter() instanceof FolderSearchAdapter) {
                            ((FolderSearchAdapter) searchListView.getAdapter()).getFilter().filter("");
                        }
                        showMenuItems();
                    }
                }
            }
        });

        final TextView cancelText = rootView.findViewById(R.id.uem_folders_search_cancel);
        // setText("") triggers afterTextChanged with an empty editable, which restores the tree,
        // turns off flat mode and shows the menu items. The keyboard is then hidden and focus
        // cleared.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getView() != null) {
                    searchListView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    searchText.setText("");
                }
                
                InputMethodManager imm = (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                searchText.clearFocus();
                showMenuItems(); //show actionbar menus
            }
        });
    }

    /**
     * Show the folders list
     *
     * @param status Status of the query, 0 on success
     */
    public void showFolders(int status, List<SmartFolderResponse> folders) {
        // hideLoading runs first on every call. With status 0, an attached fragment and live
        // lists, adapters are built only for a non-empty list and a known account. Any non-zero
        // status only shows the no-result view. This method never hides that view;
        // updateEmptyState and onFilterComplete do.
        Activity activity = getActivity();

        hideLoading();

        if (status == 0) { // there was a successful query
            if (activity != null && !activity.isFinishing() && isAdded()) { // the fragment is still attached
                if (searchListView != null && listView != null) {
                    //now display the folders
                    if (folders != null && !folders.isEmpty()) {
                        //display the folder menu
                        Entity account = AuthRegistry.getInstance().getAccount();

                        if (account != null) {
                            // The adapter is tied to the current account's key.
                            FoldersAdapter adapter = new FoldersAdapter(activity, account.getKey());
                            adapter.setFolders(folders);
                            // selectById returns the row of lastOpenedToken, or -1 when there is
                            // none; the selection is made before the adapter is attached.
                            int scrollPos = adapter.selectById(lastOpenedToken);
                            listView.setAdapter(adapter);

                            // The search adapter wraps the tree adapter and is given
                            // searchListView directly.
                            FolderSearchAdapter searchAdapter = new FolderSearchAdapter(activity, searchListView, adapter);
                            searchListView.setAdapter(searchAdapter);
                            // Snaps only when a row was found and the list is non-empty; for
                            // example, a return of 3 snaps the list to row 3.
                            if (scrollPos != -1 && adapter.getCount() > 0) {
                                listView.snapToPosition(scrollPos);
                            }
                        }
                    }

                    //show the empty state when there is nothing to list
                    if (listView.getParent() instanceof LinearLayout) {
                        LinearLayout parent = (LinearLayout) listView.getParent();

                        // Covers both a null or empty folders list and a missing account, where no
                        // adapter was set.
                        if (listView.getAdapter() == null || listView.getAdapter().isEmpty()) {
                            parent.findViewById(R.id.uem_no_result).setVisibility(View.VISIBLE);
                        }
                        listView.invalidate();
                    }
                }
            }
        } else if (listView != null && listView.getParent() instanceof LinearLayout) {
                LinearLayout parent = (LinearLayout) listView.getParent();
                parent.findViewById(R.id.uem_no_result).setVisibility(View.VISIBLE);
                listView.invalidate();
        }
    }
    
    /**
     * Re-syncs the no-result view with the tree adapter, hiding it when there are rows and showing
     * it otherwise; this method can also hide the view.
     */
    public void updateEmptyState() {
        if (listView == null) {
            return;
        }
        
        // The snap is skipped while the tree is hidden behind the search list.
        if (listView.getVisibility() == View.VISIBLE) {
            listView.snapToAdapterPosition();
        }
        if (listView.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) listView.getParent();
            if (listView.getAdapter() == null || listView.getAdapter().isEmpty()) {
                parent.findViewById(R.id.uem_no_result).setVisibility(View.VISIBLE);
            } else {
                parent.findViewById(R.id.uem_no_result).setVisibility(View.GONE);
            }
            listView.invalidate();
        }
    }

    /**
     * Query all the smart folders and once the rest call responds post the folders list
     */
    private void loadFolders() {
        // Every exit path hides the indicator again: directly on a missing account, or through
        // showFolders, which calls hideLoading.
        showLoading();

        AuthRegistry authRegistry = AuthRegistry.getInstance();
        
        Entity account = authRegistry.getAccount();

        // Without an account key no lookup is possible; the activity restarts to its launcher when
        // it is a SecureActivity.
        if (account == null || account.getKey() == null || account.getKey().length() <= 0) {
            // no current account
            hideLoading();
            Activity activity = getActivity();
            if (activity instanceof SecureActivity) {
                ((SecureActivity) activity).restartToLauncher();
            }
            return;
        }

        //see if we have the tag in the cache
        List<SmartFolderResponse> smartFolders = (List<SmartFolderResponse>) authRegistry.getSmartFolders().get(account.getKey().toLowerCase());
        
        // if not, then query the list
        if (smartFolders == null || smartFolders.isEmpty()) {
            // With status 0, a null result or a null result.first fails, and a non-empty list is
            // cached and shown. An empty list starts a second fetch with the task flag set to
            // true. Any other status fails.
            TaskCallback taskCallback = new TaskCallback<Void, Pair<String, List<SmartFolderResponse>>>() {
                @Override
                public void onTaskFinished(int statusCode, Pair<String, List<SmartFolderResponse>> result) {
                    // The task has finished, so its id no longer refers to anything cancellable.
                    pendingTaskId = null;
                    if (statusCode == 0) {
                        if (result == null) {
                            hideLoading();
                            // 24 is non-zero, so showFolders takes its failure branch and shows
                            // the no-result view.
                            showFolders(24, null);
                        } else if (result.second == null || result.second.isEmpty()) {
                            // The retry's result is handled like the first one, except that an
                            // empty list is not retried again: it is cached and passed to
                            // showFolders with status 0, which then shows the no-result view.
                            loadingDialog = new RetrieveSmartTagListApiCallTask(getActivity(), true);
                            pendingTaskId = TaskManager.getInstance().submitTask(
                                    loadingDialog,
                                    new TaskCallback<Void,Pair<String, List<SmartFolderResponse>>>() {
                                        @Override
                                        public void onTaskInProgress(Void progress) {
                                            //do nothing
                                        }

                                        @Override
                                        public void onTaskFinished(int statusCode, Pair<String, List<SmartFolderResponse>> result) {
                                            pendingTaskId = null;
                                            if (statusCode == 0) {
                                                if (result == null || result.first == null) {
                                                    hideLoading();
                                                    showFolders(24, null);
                                                } else {
                                                    // result.first is the account key the list belongs
                                                    // to; an empty key skips caching but the list is
                                                    // still shown.
                                                    final String key = result.first;
                                                    if (key != null && key.length() > 0) {
                                                        authRegistry.getSmartFolders().put(key.toLowerCase(), result.second);
                                                    }
                                                    showFolders(0, result.second);
                                                }
                                            } else {
                                                hideLoading();
                                                showFolders(24, null);
                                            }
                                        }
                                    });
                        } else if (result.first == null) {
                            hideLoading();
                            showFolders(24, null);
                        } else {
                            //cache the list
                            final String account = result.first;
                            if (account != null && account.length() > 0) {
                                authRegistry.getSmartFolders().put(account.toLowerCase(), result.second);
                            }
                            showFolders(0, result.second);
                        }
                    } else {
                        hideLoading();
                        showFolders(24, null);
                    }
                }

                @Override
                public void onTaskInProgress(Void progress) {
                    //do nothing
                }
            };
            // The first fetch uses the flag false; its id is kept so onDestroyView can cancel it.
            loadingDialog = new RetrieveSmartTagListApiCallTask(getActivity(), false);
            pendingTaskId = TaskManager.getInstance().submitTask(
                    loadingDialog,
                    taskCallback);
        } else {
            // A cache hit is shown synchronously, before onCreateView returns.
            showFolders(0, smartFolders);
        }
    }
    
    /**
     * Does nothing when rootView is null or the layout has no loading view.
     */
    private void showLoading() {
        //show the loading animation
        if (rootView != null) {
            View loading = rootView.findViewById(R.id.uem_folder_list_loading);
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Safe to call repeatedly; several failure paths call it both directly and through
     * showFolders.
     */
    private void hideLoading() {
        if (rootView != null) {
            View loading = rootView.findViewById(R.id.uem_folder_list_loading);
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
        }
    }
}
