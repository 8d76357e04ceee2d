/*
 * Lists held messages and lets the user select rows in an action mode to release or reject them,
 * or swipe a row for per-item actions. onCreate reads an OnHoldType ordinal from the arguments,
 * sets the moderated and admin flags, and hands them to the presenter and the action-mode
 * callback; the admin flag caps selections at 100. createPresenter builds the presenter and the
 * callback together around one instance, and this class writes the callback's allSelected flag.
 * Menu availability is kept in two boolean fields and recomputed in onPrepareOptionsMenu whenever
 * invalidateOptionsMenu runs. That step combines those flags, filter-bar visibility, item count
 * and permission keys from AuthRegistry.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.ixreto.R;
import com.ixreto.account.OnHoldType;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.listpresenter.BaseEmailListPresenter;
import com.ixreto.email.listpresenter.OnHoldEmailListPresenter2;
import com.ixreto.presenter.emaillist.action.OnHoldActionCallback;
import com.ixreto.presenter.emaillist.action.SearchInputWatcher;
import com.ixreto.mailbox.search.SearchBar;
import com.ixreto.mailbox.search.adapters.EmailListAdapter;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar.ToolbarButtons;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.NavigationManagerActivity;
import com.ixreto.msa.v3.application.presentation.views.dialogs.MessageAlertDialog;

import java.util.Set;

public class OnHoldEmailListFragment extends AbstractEmailPullListFragment implements SearchBar
{
    protected EditText filterText;

    private View filterActionBar;

    private View actionBarSeparator;

    private ImageView filterResetButton;

    protected OnHoldEmailListPresenter2 presenter;

    private Menu optionsMenu;

    /**
     * Gates the filter menu item; changed only through setFilterAvailable, which rebuilds the menu
     * when the value changes.
     */
    private boolean filterMenuEnabled;

    /**
     * Gates the edit menu item in onPrepareOptionsMenu; reset to false in each onCreateView and
     * changed through setFilterBarVisible.
     */
    private boolean editMenuEnabled;

    /**
     * Non-null from when the edit action starts it in onOptionsItemSelected until
     * exitSelectionMode finishes it; the selection helpers that use it do nothing while it is
     * null.
     */
    private ActionMode actionMode;

    protected OnHoldActionCallback actionModeCallback;

    /**
     * Derived from the onHoldType argument in onCreate; both flags are false for the personal
     * type.
     */
    private boolean moderatedType;

    /**
     * When true, selections above 100 items are refused in updateSelection and selectAll, and the
     * edit item needs the HELD_EDIT permission.
     */
    private boolean adminType;

    /**
     * Sets filter mode enabled.
     *
     * @param enabled {@code true} if this is enabled, {@code false} otherwise.
     */
    private void setFilterEnabled(boolean enabled)
    {
        // Returns early when detached or finishing, since getResources below needs an attached
        // fragment.
        Activity a = getActivity();
        if (a == null || a.isFinishing())
        {
            return;
        }
        // Passing true disables the filter text field, shows it in the hint colour and dims the
        // reset button to alpha 128 of 255; false restores them at full alpha 255.
        // enableFilterMode passes true and exitSelectionMode passes false.
        if (enabled)
        {
            if (filterText != null)
            {
                filterText.setEnabled(false);
                filterText.setTextColor(getResources().getColor(R.color.uem_search_text_hint));
            }
            if (filterResetButton != null)
            {
                filterResetButton.setEnabled(false);
                filterResetButton.setImageAlpha(128);
            }
        }
        else
        {
            if (filterText != null)
            {
                filterText.setEnabled(true);
                filterText.setTextColor(getResources().getColor(R.color.uem_search_text));
            }
            if (filterResetButton != null)
            {
                filterResetButton.setEnabled(true);
                filterResetButton.setImageAlpha(255);
            }
        }
    }

    /**
     * Update existing selection.
     *
     * @param position Selected item position.
     */
    private void updateSelection(int position)
    {
        // Toggles the tapped row first so the count below already includes it; for example,
        // tapping a selected row when 3 are selected drops the count to 2.
        listAdapter.toggleSelection(position);

        int selectedCount = listAdapter.getSelectedCount();

        // Release and reject stay enabled only while at least one item is selected.
        setActionModeItemsEnabled(selectedCount > 0);

        if (actionMode != null)
        {
            // When the count reaches the item count, the select-all entry switches to its deselect
            // icon and title and clears the callback's allSelected flag; otherwise it shows
            // select-all and sets the flag.
            if (selectedCount >= listAdapter.getItemCount())
            {
                actionMode.getMenu().findItem(R.id.action_onHold_selectAll).setIcon(R.drawable.ic_action_deselect_all_white);
                actionMode.getMenu().findItem(R.id.action_onHold_selectAll).setTitle(R.string.uem_command_deselect_all);
                actionModeCallback.allSelected = false;
            }
            else
            {
                actionMode.getMenu().findItem(R.id.action_onHold_selectAll).setIcon(R.drawable.ic_action_select_all_white);
                actionMode.getMenu().findItem(R.id.action_onHold_selectAll).setTitle(R.string.uem_command_select_all);
                actionModeCallback.allSelected = true;
            }

            // The title shows the count, or is blank when nothing is selected.
            if (selectedCount > 0)
            {
                actionMode.setTitle(String.valueOf(selectedCount));
            }
            else
            {
                actionMode.setTitle("");
            }
            if (adminType)
            {
                // Admin lists cap selection at 100: selecting the 101st item shows a message and
                // disables release and reject, but the item itself stays selected.
                if (selectedCount > 100)
                {
                    MessageAlertDialog.showResMessage(getActivity(), R.string.admin_held_select_max_item);
                    setActionModeItemsEnabled(false);
                }
            }
            // Invalidating makes the action mode re-run its callback's prepare step so the menu
            // changes above are shown.
            actionMode.invalidate();
        }
    }

    /**
     * On tablets only, sets the reject and release items of MainActivity's secondary toolbar; each
     * is enabled only when bEnabled is true and the user holds the matching Block or Release
     * permission. The host must be a MainActivity for the cast.
     */
    public void updateActionItems(boolean bEnabled)
    {
        // Only tablets require this
        if (DeviceInfo.getInstance().isTablet())
        {
            Toolbar mActionBar = ((MainActivity) getActivity()).getSecondaryToolbar();
            if (mActionBar != null)
            {
                Menu menu = mActionBar.getMenu();
                if (menu != null)
                {

                    MenuItemStyler.applyMenuItemState(getResources(), menu.findItem(R.id.action_onHold_reject), bEnabled && AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Block"));
                    MenuItemStyler.applyMenuItemState(getResources(), menu.findItem(R.id.action_onHold_release), bEnabled && AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Release"));

                }
            }
        }
    }

    /**
     * Hides the filter bar and separator, marks the presenter refreshing, enables swipe refresh
     * and hides the keyboard. The menu is rebuilt last so onPrepareOptionsMenu sees the hidden bar
     * when it decides on the filter item.
     */
    @Override
    public void openSearch()
    {
        filterActionBar.setVisibility(View.GONE);
        actionBarSeparator.setVisibility(View.GONE);

        presenter.setRefreshing(true);
        swipeRefreshLayout.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterText.getApplicationWindowToken(), 0);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reverse of openSearch: shows the filter bar, stops refreshing, focuses the text field and
     * shows the keyboard; swipe refresh is off while the bar is visible, matching the rule in
     * exitSelectionMode.
     */
    @Override
    public void clearQuery()
    {
        // Reset actionbar
        filterActionBar.setVisibility(View.VISIBLE);
        actionBarSeparator.setVisibility(View.VISIBLE);
        presenter.setRefreshing(false);

        filterText.requestFocus();
        filterText.setEnabled(true);
        filterResetButton.setEnabled(true);

        refreshPullState();

        swipeRefreshLayout.setEnabled(false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterText, InputMethodManager.SHOW_IMPLICIT);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void addTextWatcher(TextWatcher filterTextWatcher)
    {
        // Null watchers are ignored.
        if (filterTextWatcher != null)
        {
            filterText.addTextChangedListener(filterTextWatcher);
        }
    }

    /**
     * The reset button's clicks go to the given listener, replacing any earlier one.
     */
    @Override
    public void setActionClickListener(View.OnClickListener actionClickListener)
    {
        filterResetButton.setOnClickListener(actionClickListener);
    }

    public void setFilterAvailable(boolean filtersAvailable)
    {
        // Rebuilds the options menu only when the value actually changes, so repeated calls with
        // the same value do nothing.
        if (filterMenuEnabled != filtersAvailable)
        {
            filterMenuEnabled = filtersAvailable;
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setFilterBarVisible(boolean visible)
    {
        // Stores the flag in editMenuEnabled, which controls the edit item; like
        // setFilterAvailable, it rebuilds the menu only on a change.
        if (editMenuEnabled != visible)
        {
            editMenuEnabled = visible;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onFilterShown()
    {
        // After the base handling, enables both the edit and the filter menu items.
        super.onFilterShown();
        setFilterBarVisible(true);
        setFilterAvailable(true);
    }

    @Override
    public void resetFilterState()
    {
        // After the base reset, disables both menu items again.
        super.resetFilterState();
        setFilterBarVisible(false);
        setFilterAvailable(false);
    }

    @Override
    public void closeSearch()
    {
        // Clearing the text notifies any watcher added through addTextWatcher.
        filterText.setText("");
    }

    /**
     * Locks the list while filtering: turns off swipe and pull refresh, disables the filter field
     * through setFilterEnabled(true), and disables the navigation drawer when the host supports
     * it. exitSelectionMode undoes each of these steps.
     */
    public void enableFilterMode()
    {
        swipeRefreshLayout.setEnabled(false);
        setPullToRefreshEnabled(false);
        refreshPullState();
        setFilterEnabled(true);
        Activity a = getActivity();
        if (a instanceof NavigationManagerActivity)
        {
            ((NavigationManagerActivity) a).setDrawerEnabled(false);
        }
    }

    /**
     * Refreshes how the adapter shows selection and, in action mode, blanks the title and disables
     * release and reject.
     */
    public void clearSearch()
    {
        if (listAdapter != null)
        {
            listAdapter.refreshSelected();
        }

        if (actionMode != null)
        {
            actionMode.setTitle("");
            setActionModeItemsEnabled(false);
            actionMode.invalidate();
        }

    }

    public void exitSelectionMode()
    {
        // The action-mode menu items are re-enabled before the mode is finished further down,
        // because these setters do nothing once actionMode is null.
        setActionModeItemsEnabled(true);
        setSelectAllEnabled(true);
        hideProgress();
        setNavigationVisible(false);
        updateActionItems(true);
        // Swipe refresh comes back only when the filter bar is hidden.
        swipeRefreshLayout.setEnabled(!isFilterBarVisible());
        setPullToRefreshEnabled(true);
        // Mode 1 makes taps open items again in onItemClicked.
        listAdapter.setSelectionMode(1);
        setFilterBarVisible(true);
        setFilterAvailable(true);
        listAdapter.refreshSelected();
        if (actionMode != null)
        {
            actionMode.finish();
            actionMode = null;
        }

        // Passing false re-enables the filter text field and reset button.
        setFilterEnabled(false);

        // mainactivity specific
        if (DeviceInfo.getInstance().isTablet())
        {
            ((MainActivity) getActivity()).showEmptyDetail();
        }
        Activity a = getActivity();
        if (a instanceof NavigationManagerActivity)
        {
            ((NavigationManagerActivity) a).setDrawerEnabled(true);
        }
    }

    public int getSelectedCount()
    {
        return listAdapter.getSelectedCount();
    }

    public boolean isFilterBarVisible()
    {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return filterActionBar.getVisibility() == View.VISIBLE;
    }

    public boolean isSelectionMode()
    {
        // Mode 2 is the one onOptionsItemSelected sets when the edit action starts.
        return listAdapter.getSelectionMode() == 2;
    }

    public void setSelectedItems(Set<String> selectedSet)
    {
        int dummyIndex = 0;
        // Forwards the ids to the presenter's onIdsDeleted with a fixed index of 0.
        presenter.onIdsDeleted(dummyIndex, selectedSet);
    }

    /**
     * Select all messages in list.
     */
    public void selectAll()
    {

        int itemCount;
        int index;

        if (listAdapter != null)
        {
            itemCount = listAdapter.getItemCount();
            // Admin lists refuse more than 100 items before anything is toggled: with 150 rows, a
            // message is shown, release and reject are disabled and no row changes.
            if (adminType)
            {
                if (itemCount > 100)
                {
                    MessageAlertDialog.showResMessage(getActivity(), R.string.admin_held_select_max_item);
                    setActionModeItemsEnabled(false);
                    return;
                }
            }
            for (index = 0; index < itemCount; index++)
            {
                // Only unselected rows are toggled, since toggling a selected row would clear it.
                if (!listAdapter.isSelected(index))
                {
                    listAdapter.toggleSelection(index);
                }
            }

            if (actionMode != null)
            {
                // Every row is now selected, so the title shows the full item count.
                actionMode.setTitle(String.valueOf(itemCount));
                setActionModeItemsEnabled(true);
                actionMode.invalidate();
            }
        }
    }

    @Override
    protected BaseEmailListPresenter createPresenter()
    {
        // Keeps a typed reference to the presenter and builds the action-mode callback around the
        // same instance, so the selection actions work on this list's presenter.
        presenter = new OnHoldEmailListPresenter2(this);
        actionModeCallback = new OnHoldActionCallback(this, presenter);
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // The arguments must be present and hold an onHoldType int that is a valid OnHoldType
        // ordinal; any other value throws before the switch.
        OnHoldType type = OnHoldType.values()[args.getInt("onHoldType")];
        switch (type)
        {
            case E_ON_HOLD_TYPE_MODERATED:
                moderatedType = true;
                adminType = false;
                break;

            case E_ON_HOLD_TYPE_PERSONAL:
                moderatedType = false;
                adminType = false;
                break;

            case E_ON_HOLD_TYPE_ADMIN:
                moderatedType = false;
                adminType = true;
                break;
            // Unlisted types leave both flags at their previous values.
            default:
                break;
        }
        // The callback is configured only if it already exists; it receives moderatedType as its
        // admin mode and adminType as its sandbox mode.
        if (actionModeCallback != null)
        {
            actionModeCallback.setAdminMode(moderatedType);
            actionModeCallback.setSandboxMode(adminType);
        }

        // Need to have executed the previous switch statement
        presenter.setOnHoldMode(OnHoldType.values()[args.getInt("onHoldType")], moderatedType, adminType);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.activity_onhold_toolbar, menu);
        // Keeps the inflated menu in optionsMenu.
        optionsMenu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Cleared before the base view is built, so the edit item starts disabled in each new view
        // until onFilterShown or exitSelectionMode enables it.
        editMenuEnabled = false;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        filterActionBar = view.findViewById(R.id.msa_message_list_filter_actionbar);
        // The filter views and the empty-list text are looked up inside the filter bar, so none of
        // them is set up when the bar is absent.
        if (filterActionBar != null)
        {
            filterText = (EditText) filterActionBar.findViewById(R.id.msa_message_list_filter_text);
            filterResetButton = (ImageView) filterActionBar.findViewById(R.id.msa_message_list_filter_reset);

            if (filterText != null)
            {
                filterText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // && binds tighter than ||, so this matches the Next or Done action, or a
                        // hardware Enter key-down. Those events hide the keyboard and are
                        // consumed; any other event returns false and gets default handling.
                        if (actionId == EditorInfo.IME_ACTION_NEXT //
                                || actionId == EditorInfo.IME_ACTION_DONE //
                                || event != null //
                                && event.getAction() == KeyEvent.ACTION_DOWN //
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        {
                            // hide virtual keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                            return true;
                        }
                        return false;
                    }
                });

            }

            TextView tvNoEmail = view.findViewById(R.id.noEmailTV);
            if (tvNoEmail != null)
            {
                tvNoEmail.setText(getResources().getString(R.string.all_no_messages));
            }
        }

        actionBarSeparator = view.findViewById(R.id.msa_message_list_actionbar_separator);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Shows the host's floating action button again before the view is destroyed; a non-null
        // host must be a MainActivity.
        Activity a = getActivity();
        if (a != null)
        {
            ((MainActivity) a).setFabVisible(true);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemID = item.getItemId();

        if (R.id.action_edit == itemID)
        {
            // A second tap on edit reuses the running action mode and only blanks its title.
            if (actionMode == null)
            {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                // Release and reject start disabled until a row is selected, and adapter mode 2
                // sends taps to updateSelection.
                setActionModeItemsEnabled(false);
                listAdapter.setSelectionMode(2);
                if (DeviceInfo.getInstance().isTablet())
                {
                    ((MainActivity) getActivity()).showLogoDetail();
                }
            }

            actionMode.setTitle("");
            return true;
        }

        // The filter action attaches a new SearchInputWatcher to this fragment and still falls
        // through to the base handling.
        if (R.id.action_filter == itemID)
        {
            SearchInputWatcher swatch = new SearchInputWatcher(presenter);
            swatch.attach(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        Activity a = getActivity();
        if (a == null || a.isFinishing() || !isAdded())
        {
            return;
        }
        MenuItem editItem = menu.findItem(R.id.action_edit);
        // Edit needs editMenuEnabled plus a permission: HELD_EDIT for admin lists, otherwise Block
        // or Release.
        boolean bEditEnabled = editMenuEnabled;
        if (bEditEnabled)
        {

            if (adminType)
            {
                bEditEnabled = AuthRegistry.getInstance().isAllowed("HELD_EDIT"); //$NON-NLS-1$
            }
            else
            {
                AuthRegistry authRegistry = AuthRegistry.getInstance();
                bEditEnabled = authRegistry.isAllowed("Gateway.OnHoldItems.Block") ||  //$NON-NLS-1$
                        authRegistry.isAllowed("Gateway.OnHoldItems.Release"); //$NON-NLS-1$
            }
        }
        MenuItemStyler.applyMenuItemState(getResources(), editItem, bEditEnabled);

        // Filter needs filterMenuEnabled, a hidden filter bar and at least one row; for example,
        // with the flag set and the bar hidden, an empty list still leaves the item disabled.
        boolean bFilterEnabled = filterMenuEnabled && !isFilterBarVisible();
        if (bFilterEnabled)
        {
            bFilterEnabled = (listAdapter != null && listAdapter.getItemCount() > 0);
        }
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItemStyler.applyMenuItemState(getResources(), filterItem, bFilterEnabled);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        swipeRefreshLayout.requestFocus();
        // Rebuilds the menu so the permission and item-count checks in onPrepareOptionsMenu run
        // again on return.
        getActivity().invalidateOptionsMenu();
    }

    protected boolean canRelease()
    {
        // Uses the same permission key as the release swipe button and toolbar item.
        return AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Release");
    }

    protected boolean canBlock()
    {
        // Uses the same permission key as the reject swipe button and toolbar item.
        return AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Block");
    }

    @Override
    public void onItemClicked(View view, int position)
    {
        // 2 is the adapter's selection mode
        if (2 == listAdapter.getSelectionMode())
        {
            // In selection mode, a tap toggles the row instead of opening it.
            updateSelection(position);
        }
        else
        {
            super.onItemClicked(view, position);
        }
    }

    @Override
    protected void setupAdapter(EmailListAdapter adapter)
    {
        // Display mode 2 is used for on-hold lists, while search results use 4 and sent items use
        // 3.
        adapter.setDisplayMode(2);
    }

    public void setActionModeItemsEnabled(boolean enabled)
    {
        // Applies one state to both the reject and the release items of the action-mode menu; does
        // nothing outside action mode.
        if (actionMode != null)
        {
            Menu menu = actionMode.getMenu();
            if (menu != null)
            {
                MenuItem releaseItem = menu.findItem(R.id.action_onHold_reject);
                MenuItemStyler.applyMenuItemState(getResources(), releaseItem, enabled);

                releaseItem = menu.findItem(R.id.action_onHold_release);
                MenuItemStyler.applyMenuItemState(getResources(), releaseItem, enabled);
            }
        }
    }

    public void setSelectAllEnabled(boolean enabled)
    {
        // Enables or disables only the select-all entry, and does nothing outside action mode.
        if (actionMode != null)
        {
            Menu menu = actionMode.getMenu();
            if (menu != null)
            {
                MenuItem selectAllItem = menu.findItem(R.id.action_onHold_selectAll);
                setMenuItemEnabled(selectAllItem, enabled);
            }
        }
    }

    @Override
    public void onSwipeStarted(View targetView, int position, int resId)
    {
        // Sets up the swiped row's buttons for its position; reject and release follow the Block
        // and Release permissions.
        ToolbarButtons.configure(getActivity(), (ImageButton) targetView.findViewById(R.id.emailAdapterSwipeRejectIB),
                AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Block"), presenter, position, R.string.uem_on_hold_reject);//$NON-NLS-1$

        ToolbarButtons.configure(getActivity(), (ImageButton) targetView.findViewById(R.id.emailAdapterSwipeReleaseIB),
                AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Release"), presenter, position, R.string.uem_on_hold_release);

        boolean canReportSpam = AuthRegistry.getInstance().isAllowed("Gateway.Block.ReportSpam");
        boolean isCanBlockAddress = presenter.canBlockAddress();
        // Holding both the one-button and the managed-senders permissions turns the spam button
        // into the single report action, always enabled, with the phishing button disabled.
        boolean isCanOneButtonExp = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience") && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders");
        boolean isCanReportSpam = canReportSpam;
        // The sender check is asked only when spam reporting is permitted.
        if (isCanReportSpam)
        {
            isCanReportSpam = presenter.isNotSentByMe(position);
        }
        if (isCanOneButtonExp)
        {
            ToolbarButtons.configure(getActivity(), (ImageButton) targetView.findViewById(R.id.emailAdapterReportSpamIBOnHold), true, presenter, position, R.string.toolbar_action_one_button_report);
            ToolbarButtons.configure(getActivity(), (ImageButton) targetView.findViewById(R.id.emailAdapterReportPhishingIBOnHold), false, presenter, position, R.string.uem_email_details_more_report_phishing);
        }
        else
        {
            // Otherwise, the spam button needs the ReportSpam permission and a message not sent by
            // the user, and the phishing button follows canBlockAddress.
            ToolbarButtons.configure(getActivity(), (ImageButton) targetView.findViewById(R.id.emailAdapterReportSpamIBOnHold), isCanReportSpam, presenter, position, R.string.uem_email_details_more_block);
            ToolbarButtons.configure(getActivity(), (ImageButton) targetView.findViewById(R.id.emailAdapterReportPhishingIBOnHold), isCanBlockAddress, presenter, position, R.string.uem_email_details_more_report_phishing);
        }
    }
}
