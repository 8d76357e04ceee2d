/*
 * Drives the contextual action bar for selecting held messages and rejecting or releasing them.
 * onCreateActionMode inflates the toolbar, enters filter mode and pauses refreshing.
 * onPrepareActionMode enables reject and release from the user's permissions, and
 * onActionItemClicked toggles select-all or runs a reject or release. onDestroyActionMode undoes
 * the setup. Admin mode acts at once on the whole scope, sandbox mode offers a permission-gated
 * popup, and otherwise the account setting picks a fixed scope or falls back to a popup.
 */
package com.ixreto.presenter.emaillist.action;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.email.listpresenter.OnHoldEmailListPresenter2;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldEmailListFragment;
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.ui.menu.MenuItemStyler;

public class OnHoldActionCallback implements ActionMode.Callback {
    private final OnHoldEmailListFragment fragment;
    private final OnHoldEmailListPresenter2 presenter;
    /**
     * True when the next select-all tap will select every item; it is set true on creation and
     * flipped on each accepted tap.
     */
    public boolean allSelected;
    /**
     * Set through the setters below; when both flags are set, admin mode wins because the click
     * handlers test it first.
     */
    private boolean sandboxMode;
    private boolean adminMode;

    public OnHoldActionCallback(OnHoldEmailListFragment box, OnHoldEmailListPresenter2 presenter) {
        this.fragment = box;
        this.presenter = presenter;
    }

    /**
     * Sandbox mode gates both commands on the single HELD_EDIT permission, otherwise each command
     * has its own gateway permission; the block after this can then only disable them, never
     * re-enable them.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        if (sandboxMode) {
            MenuItemStyler.applyMenuItemState(fragment.getResources(), menu.findItem(R.id.action_onHold_reject), AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
            MenuItemStyler.applyMenuItemState(fragment.getResources(), menu.findItem(R.id.action_onHold_release), AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
        } else {
            MenuItemStyler.applyMenuItemState(fragment.getResources(), menu.findItem(R.id.action_onHold_reject), AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Block"));
            MenuItemStyler.applyMenuItemState(fragment.getResources(), menu.findItem(R.id.action_onHold_release), AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Release"));
        }

        //Disable reject and release while no item is selected
        if (fragment != null && allSelected && fragment.getSelectedCount() < 1) {
            // Both commands are disabled while the flag is true, meaning the next tap would select
            // all, and the selected count is 0, as right after the mode opens with nothing
            // checked.
            MenuItemStyler.applyMenuItemState(fragment.getResources(), menu.findItem(R.id.action_onHold_reject), false);
            MenuItemStyler.applyMenuItemState(fragment.getResources(), menu.findItem(R.id.action_onHold_release), false);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Refreshing resumes only when the filter bar is hidden, reversing the pause set in
        // onCreateActionMode.
        presenter.setRefreshing(!fragment.isFilterBarVisible());
        fragment.exitSelectionMode();
        presenter.disposePresenter();
    }

    /**
     * Returns true for the select-all, reject and release ids even when nothing happens, so they
     * count as handled; any other id returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionmode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_onHold_selectAll) {
            // Taps are ignored while a bulk action is active, but they are still reported as
            // handled.
            if (!OnHoldEmailListPresenter2.isBulkActionActive()) {
                // Trace: the flag starts true, so the first tap selects all and shows the deselect
                // icon, and the flag becomes false. The next tap clears through clearSearch and
                // restores the select-all icon.
                if (allSelected) {
                    item.setIcon(R.drawable.ic_action_deselect_all_white);
                    item.setTitle(R.string.uem_command_deselect_all);
                    fragment.selectAll();
                } else {
                    item.setIcon(R.drawable.ic_action_select_all_white);
                    item.setTitle(R.string.uem_command_select_all);
                    fragment.clearSearch();
                }
                allSelected = !allSelected;
                // Invalidating makes the framework call onPrepareActionMode again, so the enabled
                // states follow the new flag and selection.
                actionmode.invalidate();
            }
            return true;
        }
        if (itemId == R.id.action_onHold_reject) {
            // Nothing happens with an empty selection; the menu item is also disabled in that
            // case, but only while the flag is true.
            if (fragment.getSelectedCount() > 0) {
                if (adminMode) {
                    // Admin mode rejects the whole selection at once with the EAll scope and shows
                    // no popup.
                    presenter.rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                } else if (sandboxMode) {
                    // The popup is anchored to the toolbar's reject view; if the activity or the
                    // view is missing, no popup appears.
                    final Activity activity = fragment.getActivity();
                    if (activity != null) {
                        View menuItemView = activity.findViewById(R.id.action_onHold_reject);
                        if (menuItemView != null) {
                            DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, menuItemView, R.menu.onhold_reject_popup, presenter);
                            popup.showMenu();

                            // The sandbox titles replace the menu resource's titles, and every
                            // option is gated by HELD_EDIT.
                            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_1).setTitle(activity.getResources().getString(R.string.admin_held_reject));
                            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_2).setTitle(activity.getResources().getString(R.string.admin_held_reject_notify_sender));
                            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_3).setTitle(activity.getResources().getString(R.string.admin_held_block_recipient));

                            popup.setItemEnabled(R.id.msa_id_on_hold_reject_1, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                            popup.setItemEnabled(R.id.msa_id_on_hold_reject_2, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                            popup.setItemEnabled(R.id.msa_id_on_hold_reject_3, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));

                        }
                    }
                } else {
                    // The on_hold_reject setting picks the scope without asking: 1 gives EAll, 2
                    // gives EEmailAddress and 3 gives EEMailDomain. Any other value, such as 0,
                    // falls through to the popup.
                    AccountSettings tempSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
                    switch (tempSettings.getInt("on_hold_reject")) {
                        case 1:
                            presenter.rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                            break;
                        case 2:
                            presenter.rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                            break;
                        case 3:
                            presenter.rejectSelection(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain);
                            break;
                        default:
                            // The popup is skipped while a bulk action is active.
                            if (!OnHoldEmailListPresenter2.isBulkActionActive()) {
                                boolean multipleSelected = fragment.getSelectedCount() > 1;
                                boolean blockAddressEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Block.Address");
                                boolean blockDomainEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Block.Domain");

                                Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    View menuItemView = activity.findViewById(R.id.action_onHold_reject);
                                    if (menuItemView != null) {
                                        DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, menuItemView, R.menu.onhold_reject_popup, presenter);
                                        popup.showMenu();
                                        // Only the address and domain options are gated here, by
                                        // the gateway block permissions.
                                        popup.setItemEnabled(R.id.msa_id_on_hold_reject_2, blockAddressEnabled);
                                        popup.setItemEnabled(R.id.msa_id_on_hold_reject_3, blockDomainEnabled);
                                        // Example: with two items selected, the titles stay as the
                                        // menu resource defines them; with one, they become the
                                        // single-message reject, block-email and block-domain
                                        // strings.
                                        if (!multipleSelected) {
                                            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_1).setTitle(activity.getResources().getString(R.string.uem_on_hold_reject));
                                            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_2).setTitle(activity.getResources().getString(R.string.uem_on_hold_reject_block_email));
                                            popup.getMenu().findItem(R.id.msa_id_on_hold_reject_3).setTitle(activity.getResources().getString(R.string.uem_on_hold_reject_block_domain));
                                        }
                                    }
                                }
                            }
                    }
                }
            }
            return true;
        }
        if (itemId == R.id.action_onHold_release) {
            if (fragment.getSelectedCount() > 0) {
                if (adminMode) {
                    // Release mirrors reject: admin mode releases everything with EAll.
                    presenter.releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                } else if (sandboxMode) {
                    final Activity activity = fragment.getActivity();
                    View menuItemView = activity.findViewById(R.id.action_onHold_release);
                    if (menuItemView != null) {
                        // The sandbox release options use the admin release strings and all depend
                        // on HELD_EDIT.
                        DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, menuItemView, R.menu.onhold_release_popup, presenter);
                        popup.showMenu();

                        if (sandboxMode) {
                            popup.getMenu().findItem(R.id.msa_id_on_hold_release_1).setTitle(activity.getResources().getString(R.string.admin_held_release));
                            popup.getMenu().findItem(R.id.msa_id_on_hold_release_2).setTitle(activity.getResources().getString(R.string.admin_held_release_sandbox));
                            popup.getMenu().findItem(R.id.msa_id_on_hold_release_3).setTitle(activity.getResources().getString(R.string.admin_held_permit_recipient));

                            popup.setItemEnabled(R.id.msa_id_on_hold_release_1, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                            popup.setItemEnabled(R.id.msa_id_on_hold_release_2, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                            popup.setItemEnabled(R.id.msa_id_on_hold_release_3, AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                        }
                    }
                } else {
                    // The on_hold_release setting maps 1, 2 and 3 to EAll, EEmailAddress and
                    // EEMailDomain; other values open the popup.
                    AccountSettings tempSettings = (AccountSettings) AuthRegistry.getInstance().getAccountSettings().get("ALL");
                    switch (tempSettings.getInt("on_hold_release")) {
                        case 1:
                            presenter.releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EAll);
                            break;
                        case 2:
                            presenter.releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress);
                            break;
                        case 3:
                            presenter.releaseSelection(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain);
                            break;
                        default:
                            if (fragment != null && !OnHoldEmailListPresenter2.isBulkActionActive()) {
                                boolean multipleSelected = fragment.getSelectedCount() > 1;
                                boolean permitAddressEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Permit.Address");
                                boolean permitDomainEnabled = AuthRegistry.getInstance().isAllowed("Gateway.Permit.Domain");

                                final Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    View menuItemView = activity.findViewById(R.id.action_onHold_release);
                                    if (menuItemView != null) {
                                        DebouncedPopupMenu popup = new DebouncedPopupMenu(activity, menuItemView, R.menu.onhold_release_popup, presenter);
                                        popup.showMenu();
                                        // The address and domain options follow the gateway permit
                                        // permissions, and titles are replaced only for a single
                                        // selection.
                                        popup.setItemEnabled(R.id.msa_id_on_hold_release_2, permitAddressEnabled);
                                        popup.setItemEnabled(R.id.msa_id_on_hold_release_3, permitDomainEnabled);
                                        if (!multipleSelected) {
                                            popup.getMenu().findItem(R.id.msa_id_on_hold_release_1).setTitle(activity.getResources().getString(R.string.uem_on_hold_release));
                                            popup.getMenu().findItem(R.id.msa_id_on_hold_release_2).setTitle(activity.getResources().getString(R.string.uem_on_hold_release_permit_email));
                                            popup.getMenu().findItem(R.id.msa_id_on_hold_release_3).setTitle(activity.getResources().getString(R.string.uem_on_hold_release_permit_domain));
                                        }
                                    }
                                }
                            }

                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Starting the mode sets the flag so the first select-all tap selects everything. It also
     * switches the fragment to filter mode and pauses refreshing until onDestroyActionMode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionmode_onhold_toolbar, menu);
        allSelected = true;
        fragment.enableFilterMode();
        presenter.setRefreshing(false);
        return true;
    }

    /**
     * Read on each click and prepare pass, so a change applies from the next one.
     */
    public void setSandboxMode(boolean isSandbox) {
        this.sandboxMode = isSandbox;
    }

    public void setAdminMode(boolean isAdminMode) {
        this.adminMode = isAdminMode;
    }

}
