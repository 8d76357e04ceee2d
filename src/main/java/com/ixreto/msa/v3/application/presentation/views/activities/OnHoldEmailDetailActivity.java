/*
 * Shows a held email in detail, and picks the fragment, the bundle flags and the toolbar actions
 * from the hold type in the launching intent. beforeMessageChange sets onHoldType.
 * createFullViewFragment, populateArguments, updateMenuItems and onPrepareOptionsMenu all call
 * equals on it or switch on it, so it must be set before any of them runs. onPrepareOptionsMenu
 * keeps the menu it is given so that updateMenuItems can restyle the same items by position later,
 * adding the availableToAct gate. Admin holds gate both actions on one permission. Other holds use
 * separate permissions and may swap the report-spam item for a one-button item.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.android.uem2.email.fragments.OnHoldEmailFullViewFragment;
import com.ixreto.account.OnHoldType;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.msa.v3.application.presentation.views.fragments.AdminOnHoldFullViewFragment;

public class OnHoldEmailDetailActivity extends EmailDetailActivity {
    /**
     * Null until beforeMessageChange reads it from the intent.
     */
    private OnHoldType onHoldType;
    /**
     * The menu last passed to onPrepareOptionsMenu. While it is null, updateMenuItems does
     * nothing.
     */
    private Menu optionsMenu;

    @Override
    protected EmailFullViewFragment createFullViewFragment() {
        // Admin holds get their own fragment. Moderated, personal and any other type share the
        // on-hold fragment.
        if (onHoldType.equals(OnHoldType.E_ON_HOLD_TYPE_ADMIN)) {
            return new AdminOnHoldFullViewFragment();
        } else {
            return new OnHoldEmailFullViewFragment();
        }
    }

    @Override
    protected int getContainerId() {
        return R.id.onhold_email_detail_container;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_onhold_email_detail;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.activity_onhold_emaildetail_toolbar;
    }

    @Override
    protected int getToolbarId() {
        return R.id.onhold_email_detail_toolbar;
    }

    @Override
    protected void populateArguments(Bundle bundle, MessageDetailResponse messageDetailReponse) {
        // Two flags tell the fragment which queue the message is held in: moderated sets only
        // isOnModerator, admin sets only isOnAdmin, and personal sets both false. Any other value
        // writes neither key.
        switch (onHoldType) {
            case E_ON_HOLD_TYPE_MODERATED:
                bundle.putBoolean("isOnModerator", true);
                bundle.putBoolean("isOnAdmin", false);
                break;
            case E_ON_HOLD_TYPE_ADMIN:
                bundle.putBoolean("isOnModerator", false);
                bundle.putBoolean("isOnAdmin", true);
                break;
            case E_ON_HOLD_TYPE_PERSONAL:
                bundle.putBoolean("isOnModerator", false);
                bundle.putBoolean("isOnAdmin", false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void beforeMessageChange() {
        // The intent carries the hold type as its enum ordinal, so an int of 1 selects
        // OnHoldType.values()[1]. A missing extra reads as 0, the first constant, and an
        // out-of-range int throws ArrayIndexOutOfBoundsException.
        onHoldType = OnHoldType.values()[getIntent().getExtras().getInt("onHoldType")];
    }

    /**
     * Items are addressed by fixed position. Positions 0 and 1 take the release and block
     * permissions (HELD_EDIT for both on admin holds), 2 takes showReportSpam and 3 takes the
     * managed-senders permission. Each item is enabled only when availableToAct and its own
     * condition both hold, so the menu resource must keep this order.
     */
    public void updateMenuItems(boolean availableToAct) {
        // Skips the update when the menu was never prepared or the activity is closing.
        if (null != optionsMenu && !isFinishing()) {
            if (onHoldType.equals(OnHoldType.E_ON_HOLD_TYPE_ADMIN)) {
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(0), availableToAct && AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(1), availableToAct && AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
            } else {
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(0), availableToAct && AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Release"));
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(1), availableToAct && AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Block"));
            }
            // showReportSpam is not declared here, so it comes from the parent class. Item 2 is
            // styled first and may then be hidden by the block below.
            MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(2), availableToAct && showReportSpam);
            if (!onHoldType.equals(OnHoldType.E_ON_HOLD_TYPE_ADMIN)) {
                // Re-read on every call. When the feature is on, item 2 is hidden and item 3 takes
                // its place, gated by availableToAct and the managed-senders feature.
                isOneButtonExperience = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience");
                if (isOneButtonExperience) {
                    MenuItemStyler.applyMenuItemVisibility(getResources(), optionsMenu.getItem(2), false);
                    MenuItemStyler.applyMenuItemVisibility(getResources(), optionsMenu.getItem(3), true);
                    MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(3), availableToAct && AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;
        // Only the Up button is handled here, returning to the parent activity with a slide
        // transition. Every other item falls through to EmailDetailActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                eventConsumed = true;
                break;
        }
        if (!eventConsumed) {
            eventConsumed = super.onOptionsItemSelected(item);
        }
        return eventConsumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enables the actions allowed for this hold type and the account's features
        optionsMenu = menu;
        if (null != optionsMenu && !isFinishing()) {
            if (onHoldType.equals(OnHoldType.E_ON_HOLD_TYPE_ADMIN)) {
                // There is no availableToAct gate here, so items start enabled by permission alone
                // until updateMenuItems narrows them.
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(0), AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(1), AuthRegistry.getInstance().isAllowed("HELD_EDIT"));
            } else {
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(0), AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Release"));
                MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(1), AuthRegistry.getInstance().isAllowed("Gateway.OnHoldItems.Block"));
            }
            MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(2), showReportSpam);
            if (!onHoldType.equals(OnHoldType.E_ON_HOLD_TYPE_ADMIN)) {
                isOneButtonExperience = AuthRegistry.getInstance().isAllowed("Gateway.SpamPhishing.OneButtonExperience");
                if (isOneButtonExperience) {
                    MenuItemStyler.applyMenuItemVisibility(getResources(), optionsMenu.getItem(2), false);
                    MenuItemStyler.applyMenuItemVisibility(getResources(), optionsMenu.getItem(3), true);
                    MenuItemStyler.applyMenuItemState(getResources(), optionsMenu.getItem(3), AuthRegistry.getInstance().isAllowed("Gateway.Block.ManagedSenders"));
                }
            }
        }
        // Returning true keeps the menu displayed.
        return true;
    }
}
