/*
 * Shows the signed-in user's Exchange folders as an expandable tree, with a search list over it
 * and a switch to include deleted folders. onCreateView inflates the layout, adds the switch
 * header, restores the include-deleted preference, wires listeners and calls loadFolders.
 * loadFolders either gets folders at once from an ExchangeFolderLoader or shows a spinner until
 * onFoldersLoaded delivers them; both paths end in showFolders, which builds the adapters. Typing
 * a search swaps the tree for the filtered list and hides the first two menu items, and clearing
 * it swaps back and reloads. rootView doubles as a liveness flag: onDestroyView nulls it, and the
 * callbacks check it.
 */
package com.ixreto.android.uem2.email.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.application.ui.ListViewWithFixedPosition;
import com.ixreto.android.uem2.email.fragments.cache.ReloadableFragment;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.android.uem2.folders.adapters.FolderSearchAdapter;
import com.ixreto.android.uem2.folders.adapters.FoldersAdapter;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.data.cache.ExchangeFolderLoader;
import com.ixreto.data.cache.ExchangeFolderLoader.FoldersListener;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.List;

/**
 * Fragment to display a list of Folders pulled from Exchange.
 *
 */
public class ExchangeFoldersFragment extends ReloadableFragment implements Filter.FilterListener, FoldersListener {

    /*
     * The root View.
     */
    private View rootView;

    /*
    * The ExchangeFolderLoader.
    */
    private ExchangeFolderLoader folderLoader;

    /** Instance of list view representing the folder list */
    private ListViewWithFixedPosition foldersList;

    /** Instance of list view representing the folder list search results */
    private ListViewWithFixedPosition searchList;

    /** The switch used to toggle if deleted folders should be viewable */
    private SwitchCompat includeDeletedSwitch;
    /**
     * Mirrors includeDeletedSwitch: both switches take their state from includeDeleted and write
     * the same preference.
     */
    private SwitchCompat includeDeletedEmptySwitch; //to be shown when empty

    /**What is the current state for include deleted */
    private boolean includeDeleted;

    /** The top level activity menu */
    private Menu menu;

    /**
     * Load the given folders as root for the {@link FoldersAdapter} to be set as list adapter on the
     * given {@link ListViewWithFixedPosition}.
     * <p>
     * If given folder list is empty or null a "no-results" message will be displayed instead.
     * The root view must be inflated before using this method.
     *
     * @param list the list of loaded folders or null if nothing has been loaded.
     * @param userId the current user id.
     */
    private void showFolders(List<ExchangeFoldersResponse> list, String userId) {
        // If the list was never inflated, this only hides the loading view. Otherwise showLoading
        // and the final hideLoading bracket the rebuild.
        if (foldersList != null) {
            showLoading();

            // The cast relies on the LinearLayout parent that loadFolders checks before calling;
            // the no-result layout is looked up inside that parent.
            LinearLayout parent = (LinearLayout) foldersList.getParent();
            if (parent != null) {
                parent.findViewById(R.id.layout_no_result).setVisibility(View.GONE);
                foldersList.setVisibility(View.VISIBLE);

                // A new adapter pair is built on every load, and the search adapter is handed the
                // tree adapter, so searches run over the same folders.
                if (list != null && list.size() > 0) {
                    FoldersAdapter adapter = new FoldersAdapter(getActivity(), userId, getArguments());
                    adapter.addRootFolders(list);
                    foldersList.setAdapter(adapter);

                    FolderSearchAdapter searchAdapter = new FolderSearchAdapter(getActivity(), searchList, adapter);
                    searchList.setAdapter(searchAdapter);

                    if (getArguments() != null) {
                        // lastOpenedToken in the arguments names the folder to select. selectById
                        // returns its row, or a negative value if it is not found, in which case
                        // the list is not scrolled.
                        String id = getArguments().getString("lastOpenedToken");
                        if (id != null && id.length() > 0) {
                            int position = adapter.selectById(id);
                            if (position >= 0) {
                                foldersList.snapToPosition(position);
                            }
                        }
                    }
                } else {
                    // For a null or empty list, both adapters are removed and the no-result layout
                    // with its own include-deleted switch is shown, so the preference can still be
                    // changed.
                    if (foldersList != null) {
                        foldersList.setVisibility(View.GONE);
                        foldersList.setAdapter(null);
                    }
                    if (searchList != null) {
                        searchList.setAdapter(null);
                    }
                    parent.findViewById(R.id.layout_no_result).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layout_no_result_switch).setVisibility(View.VISIBLE);
                }
                foldersList.invalidate();
            }
        }
        hideLoading();
    }

    /** The folders list specific listener setup logic. */
    private void setupListeners() {
        foldersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header views. With the single include-deleted header added
                // in onCreateView, a click at position 3 becomes adapter row 2.
                int pos = position - foldersList.getHeaderViewsCount();
                // The list snaps to the row only when toggleSubRows returns true.
                if (((FoldersAdapter) foldersList.getListViewFixedPositionAdapter()).toggleSubRows(pos)) {
                    foldersList.snapToPosition(pos);
                }
            }
        });

        //manually set the color of the magnifier icon in the search box
        ImageView image = rootView.findViewById(R.id.folder_list_search_icon);
        if (image != null) {
            // SRC_IN tints only the icon's opaque pixels with the text_icon colour.
            image.setColorFilter(ContextCompat.getColor(image.getContext(), R.color.text_icon), PorterDuff.Mode.SRC_IN);
        }

        // wire the search box:
        final EditText searchText = rootView.findViewById(R.id.uem_folders_search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Next, Done, or a hardware Enter key-down only closes the keyboard and returns
                // true to consume the action; any other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0); //hide keyboard
                    return true;
                }
                return false;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // rootView is null after onDestroyView, so text events that arrive late are
                // ignored.
                if (rootView != null) {
                    // For non-empty text, the tree is hidden and set to flat mode, and the search
                    // list is shown and filtered. This fragment is the FilterListener, so
                    // onFilterComplete decides between showing results and the no-result message.
                    if (s.length() > 0) {
                        foldersList.setVisibility(View.GONE);
                        if (foldersList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
                            ((FoldersAdapter) foldersList.getListViewFixedPositionAdapter()).setFlatMode(true);
                        }

                        searchList.setVisibility(View.VISIBLE);
                        if (searchList.getListViewFixedPositionAdapter() instanceof FolderSearchAdapter) {
                            ((FolderSearchAdapter) searchList.getListViewFixedPositionAdapter())
                                    .getFilter().filter(s.toString(),
                                    ExchangeFoldersFragment.this);
                        }
                        // While the empty-state layout is showing, its switch is hidden for the
                        // duration of the search.
                        if (rootView.findViewById(R.id.layout_no_result).isShown()) {
                            rootView.findViewById(R.id.layout_no_result_switch).setVisibility(View.GONE);
                        }
                        hideMenuItems();
                    } else {
                        // Empty text hides the search list, turns flat mode off, clears the
                        // filter, reloads the folders and then brings back the menu items.
                        searchList.setVisibility(View.GONE);
                        if (foldersList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
                            ((FoldersAdapter) foldersList.getListViewFixedPositionAdapter())
                                    .setFlatMode(false);
                        }

                        if (searchList.getListViewFixedPositionAdapter() instanceof FolderSearchAdapter) {
                            ((FolderSearchAdapter) searchList.getListViewFixedPositionAdapter())
                                    .getFilter().filter("");
                        }

                        refreshFolders();
                        showMenuItems();
                    }
                }
            }
        });

        TextView cancelButton = rootView.findViewById(R.id.uem_folders_search_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rootView != null) {
                    EditText searchText = rootView.findViewById(R.id.uem_folders_search_text);
                    searchList.setVisibility(View.GONE);
                    rootView.findViewById(R.id.uem_no_result).setVisibility(View.GONE);
                    // Clearing the text fires afterTextChanged with an empty string, which
                    // restores the tree, reloads the folders and shows the menu items.
                    searchText.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0); //hide keyboard
                    searchText.clearFocus();
                    showMenuItems();
                }
            }
        });
    }

    /**
     * Load folders into the given {@link ListViewWithFixedPosition}.
     *
     * @param listView the ListViewWithFixedPosition to be bound with the folders loaded from the app.
     */
    private void loadFolders(ListViewWithFixedPosition listView) {
        // A LinearLayout parent is required because showFolders casts to it. With no session, or
        // an entity without a non-empty key, nothing is loaded and the current display is left
        // unchanged.
        if (listView != null && listView.getParent() instanceof LinearLayout) {
            // pulling folders from Exchange
            AuthService service = AuthManager.getInstance().getSession();
            if (service != null) {
                Entity entity = service.getSession();
                if (entity != null && entity.getKey() != null && entity.getKey().length() > 0) {
                    // The field holds the loader so onDestroyView can cancel it; this fragment is
                    // passed in as the loader's listener.
                    folderLoader = new ExchangeFolderLoader(getActivity(), this);
                    List<ExchangeFoldersResponse> response = folderLoader.loadFolders(entity);
                    // A non-null result is shown at once. A null result leaves the spinner up
                    // until the loader calls onFoldersLoaded, which builds the list.
                    if (null != response) {
                        showFolders(response, entity.getKey());
                    } else {
                        showLoading();
                    }
                }
            }
        }
    }

    /**
     * Shows the loading screen.
     *
     * @see #hideLoading()
     */
    private void showLoading() {
        // Does nothing once rootView is null or when the layout has no loading view.
        if (rootView != null) {
            View loadingView = rootView.findViewById(R.id.uem_folder_list_loading);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hide the loading screen.
     *
     * @see #showLoading()
     */
    private void hideLoading() {
        if(rootView != null) {
            View loadingView = rootView.findViewById(R.id.uem_folder_list_loading);
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFoldersLoaded(int id, String userId, List<ExchangeFoldersResponse> data) {
        // Loader callback: the id is not used here, and userId becomes the user id of the new
        // adapter.
        showFolders(data, userId);
    }

    /**
     * Both showMenuItems and hideMenuItems touch only the first two items of the menu saved in
     * onPrepareOptionsMenu, and do nothing until a menu has been saved.
     */
    public void showMenuItems() {
        if (menu != null) {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
        }
    }
    public void hideMenuItems() {
        if (menu != null) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }
    }

    /**
     * Snaps the tree to its adapter position only when both lists are visible, then reloads the
     * folders in every case.
     */
    public void refreshFolders() {
        if (rootView != null) {
            if (foldersList != null && foldersList.getVisibility() == View.VISIBLE
                    && searchList.getVisibility() == View.VISIBLE) {
                foldersList.snapToAdapterPosition();
            }
            loadFolders(foldersList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        rootView = inflater.inflate(R.layout.folders_list, container, false);

        // Required so that this fragment receives onPrepareOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);

        foldersList = rootView.findViewById(R.id.uem_folders_list);

        // prepare header for to display switch to include deleted folders
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.include_deleted_folder_header,
                foldersList, false);
        // The header is added before loadFolders below sets any adapter, which is the order
        // ListView requires on older platform versions.
        foldersList.addHeaderView(header);

        searchList = rootView.findViewById(R.id.uem_folders_list_search);

        this.includeDeletedSwitch = header.findViewById(R.id.id_check_include_delete);
        // Reads the stored preference, defaulting to false, and initialises both switches from it.
        this.includeDeleted = getActivity().getSharedPreferences(DeviceInfo.archiveFolderPreference,
                Activity.MODE_PRIVATE).getBoolean(DeviceInfo.includeDeletedFoldersPreference, false);
        includeDeletedSwitch.setChecked(this.includeDeleted);

        this.includeDeletedEmptySwitch = rootView.findViewById(R.id.id_check_include_delete_empty_view);
        includeDeletedEmptySwitch.setChecked(this.includeDeleted);

        // setupListeners reads rootView, foldersList and searchList, so it must run after they are
        // found above.
        setupListeners();

        // pulling folders and display when needed.
        loadFolders(foldersList);


        // make sure both switches show the right state on layout changes
        SwitchSyncListener switchSyncListener = new SwitchSyncListener();
        // On every layout pass, both switches are reset from includeDeleted so they agree.
        // setChecked notifies the checked-change listener only when the state actually changes.
        includeDeletedSwitch.getViewTreeObserver().addOnGlobalLayoutListener(switchSyncListener);
        includeDeletedEmptySwitch.getViewTreeObserver().addOnGlobalLayoutListener(switchSyncListener);

        // Preference listener
        includeDeletedSwitch.setOnCheckedChangeListener(new PreferenceToggleListener());
        // Each switch has its own listener instance, and either one writes the preference and
        // reloads the folders.
        includeDeletedEmptySwitch.setOnCheckedChangeListener(new PreferenceToggleListener());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the loader and nulling rootView stop pending loads and later callbacks from
        // touching the destroyed view.
        if (folderLoader != null) {
            folderLoader.cancel();
            folderLoader = null;
        }
        rootView = null;
    }

    @Override
    public void onFilterComplete(final int count) {
        if (rootView != null) {
            // The work is posted to the view's queue, and rootView is checked again inside because
            // the view may be destroyed before the runnable runs.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView == null) {
                        return;
                    }
                    // A count of zero or less hides the search list and shows the no-result text;
                    // any match reverses that.
                    if (count <= 0) {
                        rootView.findViewById(R.id.uem_folders_list_search).setVisibility(View.GONE);
                        rootView.findViewById(R.id.uem_no_result).setVisibility(View.VISIBLE);
                    } else {
                        rootView.findViewById(R.id.uem_folders_list_search).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.uem_no_result).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_expand_all) {
            if (foldersList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
                ((FoldersAdapter) foldersList.getListViewFixedPositionAdapter()).expandAll();
            }
            return true;
        } else if (id == R.id.action_close_all) {

            // Collapse all sets the expanded level to 1, resets the list's left margin to 0 and
            // smoothly scrolls back to the top.
            if (foldersList.getListViewFixedPositionAdapter() instanceof FoldersAdapter) {
                ((FoldersAdapter) foldersList.getListViewFixedPositionAdapter()).setExpandedLevel(1);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) foldersList.getLayoutParams();
                params.leftMargin = 0;
                foldersList.setLayoutParams(params);
                foldersList.smoothScrollToPosition(0);
                foldersList.invalidate();
            }
            return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final Activity activity = getActivity();
        // The menu is saved and its first two items shown only while the fragment is attached to a
        // running activity; the menu is expected to hold at least two items.
        if (activity != null && !activity.isFinishing() && isAdded()) {
            this.menu = menu;
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
        }
    }


    /**
     * Listener for 2 {@link SwitchCompat} widgets, they need to behave
     * the same.
     */
    private class SwitchSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            if (includeDeletedSwitch != null) {
                includeDeletedSwitch.setChecked(ExchangeFoldersFragment.this.includeDeleted);
            }
            if (includeDeletedEmptySwitch != null) {
                includeDeletedEmptySwitch.setChecked(ExchangeFoldersFragment.this.includeDeleted);
            }
        }
    }

    /**
     * Listener for the include deleted preference.
     */
    private class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(final CompoundButton view, final boolean value) {
            final Activity activity = getActivity();
            // Nothing is written once the fragment is detached or its activity is finishing.
            if (activity != null && !activity.isFinishing() && isAdded()) {
                SharedPreferences.Editor editor = activity.getSharedPreferences(DeviceInfo.archiveFolderPreference, Activity.MODE_PRIVATE).edit();
                editor.putBoolean(DeviceInfo.includeDeletedFoldersPreference, value);
                // commit stores the value synchronously, before includeDeleted is updated and the
                // folders are reloaded below.
                editor.commit();
                includeDeleted = value;
                loadFolders(foldersList);
            }
        }
    }
}
