/*
 * Runs the main mail screen, where a navigation drawer chooses which message list fills the master
 * pane; tablets also get a detail pane and a second toolbar. Child activities are started with
 * request codes. onActivityResult only records a follow-up code and bundle, and onResumeFragments
 * acts on them once fragments are running again. A bound account service supplies the messenger
 * that the sync controller and TaskManager need before any sync or refresh can start. Local
 * broadcasts and the AuthRegistry settings, folders and refresh listeners bring in app-wide events
 * such as wipes, restarts, password expiry and settings changes.
 */
package com.ixreto.msa.v3.application.presentation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.android.uem2.email.fragments.TourActivity;
import com.ixreto.app.sync.SyncController;
import com.ixreto.account.task.MailboxUpdateTask;
import com.ixreto.account.task.SettingsSaveTask;
import com.ixreto.android.uem2.dialogs.CopyDeviceContactListTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.OnHoldType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.request.BaseRequest;
import com.ixreto.api.service.MessageApi;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.device.DevicePlatform;
import com.ixreto.msa.v3.application.gui.view.account.ManagedSendersActivity;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractSearchableEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.ArchiveFolderEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.BouncedListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldAdminEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldModeratedEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldPersonalEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnlineInboxEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.RejectedListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.SearchResultEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.SentItemsEmailListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.SmartTagEmailListFragment;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.extras.PendingPayloadHolder;
import com.ixreto.msa.v3.application.presentation.extras.ResultKeys;
import com.ixreto.msa.v3.application.presentation.views.activities.AboutActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.AdvancedSearchActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ArchiveFoldersActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.EmailComposerActivityV2;
import com.ixreto.msa.v3.application.presentation.views.activities.HelpAndFeedbackActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.NavigationManagerActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SavedSearchesListActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SearchActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SettingsActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SmartTagsActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.NavigationFragmentManager;
import com.ixreto.msa.v3.application.presentation.views.fragments.EmptyMasterFragment;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.msa.v3.service.AccountServiceConnection;
import com.ixreto.secure.text.BuildFlags;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements drawer selection, the compose button click, the account-service bind callback and
 * three AuthRegistry listeners. The registry listeners are registered at the end of onCreate and
 * cleared in onDestroy, so callbacks only reach a fully set-up instance.
 */
public class MainActivity extends NavigationManagerActivity
		implements
		NavigationView.OnNavigationItemSelectedListener,
		View.OnClickListener,
		AccountServiceConnection.AccountServiceListener,
		AuthRegistry.SettingsListener,
		AuthRegistry.RefreshListener,
		AuthRegistry.FoldersListener{

	/**
	 * Static, so it is shared by every instance and set from outside through
	 * setRegistrationInProgress. While it is true, registerNow, startRegistration and
	 * onAccountServiceBound neither start nor schedule a sync.
	 */
	private static boolean registrationInProgress;
	/**
	 * The class name without its package, passed as the tag on this class's debug log lines.
	 */
	private final String logTag = LogManager.stripPackage(MainActivity.class.getName());
	private Logger logger = LogManager.getLogger();
	//Result bundle to pass to fragment on pending activity result
	private Bundle pendingResultBundle = null;
	/**
	 * Starts at 1201, the code that onResumeFragments answers only by re-checking the current
	 * drawer item. onActivityResult overwrites it with the follow-up for a returned result.
	 */
	private int pendingAction = 1201;
	/**
	 * Set at the start of every onActivityResult and cleared in onResumeFragments before the
	 * pending action is handled, so each returned result is acted on at most once.
	 */
	private boolean resultPending = false;
	/**
	 * Created in bindAccountService and set to null in onDestroy. Sync calls also need
	 * serviceMessenger, which is only stored after the service binds, so both are checked together
	 * before use.
	 */
	private SyncController registrationManager;
	/**
	 * Looked up in onCreate and shown by setFabVisible while the compose button is disabled,
	 * covering it.
	 */
	private FrameLayout notClickableOverlay;
	/**
	 * True from onSaveInstanceState until the next onResume. While it is set, onFoldersUpdated
	 * does not change fragments and only raises pendingDrawerReset.
	 */
	private boolean savingState = false;
	/**
	 * Raised by onFoldersUpdated while state is being saved. It is consumed at the very end of
	 * onResumeFragments, which then runs resetToDefaultFragment once.
	 */
	boolean pendingDrawerReset = false;

	/**
	 * Kept so onDestroy can unbind the same connection that bindAccountService bound, then forget
	 * it.
	 */
	private AccountServiceConnection accountServiceConnection;

	/**
	 * Registered in onCreate for the "actionLocalMessage" action and unregistered in onDestroy.
	 * The actual command arrives as a string extra and is dispatched by handleLocalMessage.
	 */
	private BroadcastReceiver localMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the extra is missing this is null, which handleLocalMessage ignores.
			String localMessageAction = intent.getStringExtra("localMessageUsingBroadcastReceiver");
			// Only the remote wipe command reads this flag; it defaults to false when the sender
			// leaves it out.
			boolean warnUser = intent.getBooleanExtra("BUNDLE_KEY_WARN_USER", false);
			handleLocalMessage(localMessageAction, warnUser);
		}
	};

	/**
	 * Sets whether a registration is in progress
	 */
	public static void setRegistrationInProgress(boolean iIsRegistrationInprogress) {
		registrationInProgress = iIsRegistrationInprogress;
	}

	/**
	 * Handle action from the broadcast receiver
	 */
	private void handleLocalMessage(String iMessageAction, boolean warnUser){
		logger.debug("BroadcastReceiver: onReceive(): " + iMessageAction, logTag);
		// A null action is dropped here, because switching on a null String would throw a
		// NullPointerException.
		if(iMessageAction!=null){
            switch (iMessageAction){
                case "actionShowUpdateApp":
                    logger.debug("Show update app",logTag);
                    showUpdateAppDialog(this);
                    break;
                case "actionRestartApp":
                    logger.debug("Restart app",logTag);
                    restartToLauncher();
                    break;
                case "actionRegister":
                    logger.debug("Register now",logTag);
                    // Goes through the same guards as any other registerNow call, so the request
                    // does nothing before the service has bound or while a registration is
                    // running.
                    registerNow();
                    break;
                case "actionSystemPermissionError":
                    logger.debug("System permission error",logTag);
                    showNoPermissionDialog(this);
                    break;
                case "actionPdExpired":
                    logger.debug("Password expired",logTag);
                    showPasswordExpiredDialog(this);
                    break;
                case "actionDoNewAuth":
                    logger.debug("Do new auth",logTag);
                    showNewAuthDialog(this);
                    break;
                case "actionRemoteWipe":
                    logger.debug("Remote wipe",logTag);
                    // Cancels running sync tasks first, then shows the wipe dialog with or without
                    // a warning according to the broadcast flag.
                    logoutAndWipe(warnUser);
                    break;
                // Unknown action strings are ignored without logging beyond the debug line above.
                default:
                    break;
            }
		}
	}

	/**
	 * Returns whether a registration is in progress
	 */
	public static boolean isRegistrationInProgress(){
		return registrationInProgress;
	}

	/**
	 * Refresh On hold actions fragment
	 * @param iSelectedSet
	 */
	public void refreshOnHoldList(Set<String> iSelectedSet){
		// Does nothing on phones or while the activity is finishing. Otherwise the selection is
		// passed on only when the master pane currently holds an on-hold list; any other list type
		// is left alone.
		if(DeviceInfo.getInstance().isTablet() && !isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment masterFragment = fm.findFragmentById(R.id.main_master_fragment);
			if(masterFragment != null && masterFragment instanceof OnHoldEmailListFragment) {
				((OnHoldEmailListFragment)masterFragment).setSelectedItems(iSelectedSet);
			}
		}
	}

	/**
	 * Refresh Sent items actions fragment
	 */
	public void refreshSentItems() {
		// Same guard as refreshOnHoldList: only a tablet whose master pane holds the sent items
		// list gets retrySelected called.
		if(DeviceInfo.getInstance().isTablet() && !isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment masterFragment = fm.findFragmentById(R.id.main_master_fragment);
			if(masterFragment != null && masterFragment instanceof SentItemsEmailListFragment) {
				((SentItemsEmailListFragment)masterFragment).retrySelected();
			}
		}
	}

    /**
     * Handle choosing the Default Folder after entering the Email Screen.
     */
    public void resetToDefaultFragment() {


        // Brings the drawer, title, menu, header and master pane back to the main list as on a
        // fresh start. The pending action is cleared so a result recorded earlier cannot act after
        // the reset.
        closeDrawer();
        refreshNavigationState();
        //get rid of pending action, nothing to do
        setPendingAction(1201);

        //Change the title.
        toolbarTitle =toolbarMainTitle;
        setToolbarTitle(toolbarTitle);
        rebuildMenu(R.menu.activity_main_drawer_support, navMainItemId);
        navItemId = navMainItemId;
        recreateNavigationHeader();

        //Replace the Master Fragment.
        Fragment f = createMasterFragment(new Bundle());
        navigationFragmentManager.replaceMasterFragment(f);
        // On tablets the detail pane would otherwise keep a message from the replaced list, so it
        // is emptied too.
        if (DeviceInfo.getInstance().isTablet()) {
            showEmptyDetail();
        }
    }

	public void restoreOrResetFragment(){
        // With no session there is no account to build a list for, so the app restarts from the
        // launcher instead.
        if (AuthRegistry.getInstance().getSession()!=null) {
            resetToDefaultFragment();
        } else {
            restartToLauncher();
        }
    }

	/**
	 * Tablets only, when the list pane shows a list other than the main one (or an empty master):
	 * the detail pane still shows the previous list's message, so it is emptied together with its
	 * toolbar menu.
	 */
	public void onNavigationBackStackChanged() {
		showEmptyDetail();
		clearSecondaryMenu();
	}

	/**
	 * Starts a sync only when the controller exists, the service messenger has arrived through
	 * onAccountServiceBound, and no registration is running; otherwise the call does nothing. The
	 * debug line records all three values, which shows which condition blocked it.
	 */
	public void registerNow(){
		logger.debug("registerNow registrationManager = "
                + registrationManager
                + " serviceMessenger = "
                + serviceMessenger
				+ " iIsRegistrationInprogress = "
				+ registrationInProgress,
            logTag);
		if(registrationManager != null && serviceMessenger != null && !registrationInProgress) {
			registrationManager.startSync();
		}
	}

	/**
	 * Tasks are cancelled only when both the controller and the messenger exist, but the wipe
	 * dialog is shown in every case, with warnUser deciding its form.
	 */
	public void logoutAndWipe(boolean warnUser){
		if(registrationManager != null && serviceMessenger != null) {
			registrationManager.cancelTasks();
		}
		showRemoteWipeDialog(warnUser, this);
	}

    /**
     * Same guards as registerNow, but it only schedules a refresh instead of starting a sync. It
     * is called from onStart, so each return to the foreground can schedule one.
     */
    public void startRegistration(){
        if(registrationManager != null && serviceMessenger != null && !registrationInProgress) {
            registrationManager.scheduleRefresh();
        }
    }


    @Override
    public void onPinlockDismissed(DialogFragment dialog) {
        // onResume and onPause leave the compose button disabled. onResumeFragments keeps it
        // disabled while a pin lock is required, so dismissing the lock is where it becomes usable
        // again.
        super.onPinlockDismissed(dialog);

        setFabVisible(true);
    }


    /**
     * Turns the filter of the on-hold list in the master pane on or off (tablet only)
     * @param isEnable     if it is enabled
     */
	public void setOnHoldActionsEnabled(boolean isEnable) {
		// Both the filter's availability and its bar visibility follow the one flag. They are
		// changed only on tablets whose master pane holds an on-hold list.
		if(DeviceInfo.getInstance().isTablet() && !isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment masterFragment = fm.findFragmentById(R.id.main_master_fragment);
			if (masterFragment != null && masterFragment instanceof OnHoldEmailListFragment) {
				((OnHoldEmailListFragment) masterFragment).setFilterAvailable(isEnable);
				((OnHoldEmailListFragment) masterFragment).setFilterBarVisible(isEnable);
			}
		}
 	}

	/**
	 * Enables the compose button and shows the not-clickable overlay while it is disabled.
	 * On the EGood platform the button always stays enabled.
	 *
	 * @param isEnable - whether or not to enable the FAB.
	 */
	public void setFabVisible(boolean isEnable) {
		// On this one platform value the flag is forced to true, so the button stays enabled and
		// the overlay stays hidden even when callers such as onPause pass false.
		if (AppConstants.platform == DevicePlatform.EGood){
			isEnable = true;
		}

		// Both views are looked up in onCreate, so this method may only run after it. For example,
		// onPause passes false: the button is disabled and the overlay becomes VISIBLE on top of
		// it.
		composeButton.setEnabled(isEnable);

		//the overlay covers the FAB while it is disabled
		notClickableOverlay.setVisibility(isEnable ? View.GONE : View.VISIBLE);
	}

	/** Show the menu items Release and Reject on the OnHold detail toolbar
	 * @param isEnable    if these are enabled or not
	 */

	public void setOnHoldMenuEnabled(boolean isEnable) {
		// Phones have no secondary toolbar, since onCreate binds it only on tablets. The toolbar
		// and its menu are null-checked before the reject and release items are styled through
		// MenuItemStyler.
		if (DeviceInfo.getInstance().isTablet()) {
			Toolbar toolbar = getSecondaryToolbar();
			if (toolbar != null) {
				Menu menu = toolbar.getMenu();
				if (menu != null) {
					MenuItemStyler.applyMenuItemState(getResources(), menu.findItem(R.id.action_onHold_reject), isEnable);
					MenuItemStyler.applyMenuItemState(getResources(), menu.findItem(R.id.action_onHold_release), isEnable);
				}
			}
		}
	}

	/**
	 * This method sets pendingAction for operations that need to perform after resume
	 * @param pendingAction
     */
	public void setPendingAction(int pendingAction) {
		// Only stores the code. It takes effect in onResumeFragments, and only when resultPending
		// was set by onActivityResult; a value set without a result waits for the next one.
		this.pendingAction = pendingAction;
	}

	/**
	 * called to show the Search Empty Fragment.
	 */
	public void showSearchEmptyFragment() {
		// The title reaches EmptyMasterFragment through its argument bundle. The fragment is shown
		// as a secondary fragment and the drawer is then opened if it was closed.
		Fragment f = new EmptyMasterFragment();
		Bundle b = new Bundle();
		b.putString("BUNDLE_KEY_TITLE_EMPTY_FRAGMENT",getResources().getString(R.string.uem_search_title));
		f.setArguments(b);
		navigationFragmentManager.showSecondaryFragment(f);
		openDrawerIfClosed();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Handle only major sort headers.
		int id = menuItem.getItemId();

		// Section headers in the drawer are not selectable. Returning false leaves them unchecked
		// and skips all handling below.
		if (id == R.id.nav_header_on_hold ||
			id == R.id.nav_header_bounced_and_rejected ||
			id == R.id.nav_header_search ||
			id == R.id.nav_header_settings
		) {

			return false;
		}

		// Handle navigation view item clicks here.
		if (navItemId == id) {
			// Picking the list that is already shown only closes the drawer, and returning false
			// keeps the item from being re-marked; no new fragment is created.
			if ((R.id.nav_archive == navItemId) ||
				(R.id.nav_smart == navItemId) ||
				(R.id.nav_inbox == navItemId) ||
				(R.id.nav_sent == navItemId) ||
				(R.id.nav_personalhold == navItemId) ||
				(R.id.nav_moderatedhold == navItemId) ||
				(R.id.navadmindhold == navItemId) ||
				(R.id.nav_bounced == navItemId) ||
				(R.id.nav_rejected == navItemId)
			) {
				closeDrawer();
				return false;
			}
		}

		// Only the list items (inbox, sent, the three on-hold lists, bounced and rejected) reach
		// this block. They retitle the toolbar, move the check mark and clear the pending action.
		// Items that open an activity or search in place keep the current title and check. For
		// example, choosing rejected takes the menu item's text as the title and, on tablets,
		// empties the detail pane.
		if ((id != R.id.nav_archive) &&
			(id != R.id.nav_smart) &&
			(id != R.id.nav_quicksearch) &&
			(id != R.id.nav_savedsearch) &&
			(id != R.id.nav_recentsearch) &&
			(id != R.id.nav_advancedsearch) &&
			(id != R.id.nav_managed_senders) &&
			(id != R.id.nav_settings) &&
			(id != R.id.nav_feedback) &&
			(id != R.id.nav_about) &&
			(id != R.id.nav_tour) &&
			(id != NavigationManagerActivity.debugMenuId)

		) {
			// Inbox and sent take their titles from string resources; every other list item uses
			// the menu item's own text.
			if (id == R.id.nav_inbox) {
				toolbarTitle = getResources().getString(R.string.uem_inbox_title);
			} else if (id == R.id.nav_sent) {
				toolbarTitle = getResources().getString(R.string.uem_sent_items_title);
			} else {
				toolbarTitle = menuItem.getTitle().toString();
			}
			getSupportActionBar().setTitle(toolbarTitle);
			setMenuItemChecked(navItemId, false);
			navItemId = id;
			menuItem.setChecked(true);
			setPendingAction(1201);
			if (DeviceInfo.getInstance().isTablet()) {
				showEmptyDetail();
				clearSecondaryMenu();
			}
		}

		// One bundle serves the whole switch. Only the branch taken writes into it, so each list
		// fragment receives at most one type key.
		Bundle args = new Bundle();
		switch (id) {
			case R.id.nav_inbox:
				Fragment fO = new OnlineInboxEmailListFragment();
				navigationFragmentManager.showSecondaryFragment(fO);
				break;

			case R.id.nav_sent:
				Fragment fS = new SentItemsEmailListFragment();
				navigationFragmentManager.showSecondaryFragment(fS);

				break;

			case R.id.nav_smart:
				// The service messenger is passed to the child activity as an extra. Its result
				// comes back in onActivityResult under request code 1001.
				Intent smartTagsActivity = new Intent(this, SmartTagsActivity.class);
				smartTagsActivity.putExtra("service_messenger", getServiceMessenger());
				startActivityForResultDelayed(smartTagsActivity, 1001, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_bounced:
				// The mailbox type is sent as an enum ordinal, so sender and receiver depend on
				// the same declaration order of MessageApi.MailboxType.
				args.putInt("bouncedRejectedType", MessageApi.MailboxType.EBounced.ordinal());
				Fragment bouncedListFragment = new BouncedListFragment();
				bouncedListFragment.setArguments(args);
				navigationFragmentManager.showSecondaryFragment(bouncedListFragment);

				break;

			case R.id.nav_rejected:
				args.putInt("bouncedRejectedType", MessageApi.MailboxType.ERejected.ordinal());
				Fragment rejectedListFragment = new RejectedListFragment();
				rejectedListFragment.setArguments(args);
				navigationFragmentManager.showSecondaryFragment(rejectedListFragment);

				break;

			case R.id.nav_personalhold:
				// On-hold lists also receive their type as an OnHoldType ordinal; the three cases
				// differ only in the type and the fragment class.
				args.putInt("onHoldType", OnHoldType.E_ON_HOLD_TYPE_PERSONAL.ordinal());
				Fragment f = new OnHoldPersonalEmailListFragment();
				f.setArguments(args);
				navigationFragmentManager.showSecondaryFragment(f);
				break;

			case R.id.nav_moderatedhold:
				args.putInt("onHoldType", OnHoldType.E_ON_HOLD_TYPE_MODERATED.ordinal());
				Fragment f1 = new OnHoldModeratedEmailListFragment();
				f1.setArguments(args);
				navigationFragmentManager.showSecondaryFragment(f1);
				break;

			case R.id.navadmindhold:
				args.putInt("onHoldType", OnHoldType.E_ON_HOLD_TYPE_ADMIN.ordinal());
				Fragment f2 = new OnHoldAdminEmailListFragment();
				f2.setArguments(args);
				navigationFragmentManager.showSecondaryFragment(f2);
				break;

			case R.id.nav_recentsearch:
				Intent recentSearchActivity = new Intent(this, SavedSearchesListActivity.class);
				recentSearchActivity.putExtra("param", "RecentSearches");
				startActivityForResultDelayed(recentSearchActivity, 1017, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_savedsearch:
				Intent savedSearchActivity = new Intent(this, SavedSearchesListActivity.class);
				savedSearchActivity.putExtra("param", "SavedSearches");
				startActivityForResultDelayed(savedSearchActivity, 1007, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_quicksearch:
				Fragment fSB;
				// If the current master list supports searching, quick search opens inside it.
				// Otherwise SearchActivity starts with a fade, and its result comes back under
				// 1006.
				fSB = getSupportFragmentManager().findFragmentById(R.id.main_master_fragment);
				if (fSB instanceof AbstractSearchableEmailListFragment) {
					AbstractSearchableEmailListFragment sf = (AbstractSearchableEmailListFragment)fSB;
					//Calling open quick on the search
					sf.openSearch();
				} else {
					Intent searchActivity = new Intent(this, SearchActivity.class);
					startActivityForResultDelayed(searchActivity, 1006, android.R.anim.fade_in, android.R.anim.fade_out);
				}

				break;

			case R.id.nav_advancedsearch:
				Intent advancedSearchActivity = new Intent(this, AdvancedSearchActivity.class);
				advancedSearchActivity.putExtra("param", "AdvancedSearch");
				startActivityForResultDelayed(advancedSearchActivity, 1005, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_archive:
				Intent archiveFoldersActivity = new Intent(this, ArchiveFoldersActivity.class);
				archiveFoldersActivity.putExtra("service_messenger", getServiceMessenger());

				startActivityForResultDelayed(archiveFoldersActivity, 1002, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_tour:
				Intent tourActivity = new Intent(this, TourActivity.class);
				tourActivity.putExtra("isFirstTime", false);
				startActivityDelayed(tourActivity, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_settings:
				startActivityForResultDelayed(new Intent(this, SettingsActivity.class), 1013, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_feedback:
				Intent feedbackActivity = new Intent(this, HelpAndFeedbackActivity.class);
				startActivityForResultDelayed(feedbackActivity, -1, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_about:
				startActivityClassDelayed(AboutActivity.class, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			case R.id.nav_managed_senders:
				Intent managedSenderActivity = new Intent(this, ManagedSendersActivity.class);
				startActivityForResultDelayed(managedSenderActivity, 1016, NavigationManagerActivity.getUnsetValue(), NavigationManagerActivity.getUnsetValue());
				break;

			default:
				break;
		}

		// The debug item does anything only in QA builds; in other builds selecting it just closes
		// the drawer.
		if (id == NavigationManagerActivity.debugMenuId && BuildFlags.isQaBuild) {
			//Open the Activity later
			onBeforeLayout();
		}

		// Every item that gets this far closes the drawer and returns true, which lets the
		// navigation view show the item as selected.
		closeDrawer();

		return true;
	}

	/**
	 * Called when the accounts are refreshed
	 * @param accounts            accounts to update the mailboxes for
	 * @param isAccountRefresh    whether the current account was refreshed
	 */
	@Override
	public void onFoldersUpdated(ArrayList<Entity> accounts, boolean isAccountRefresh) {

		// Callbacks that arrive after finish() are ignored completely, including the mailbox
		// update.
		if (!isFinishing()) {

			if (isAccountRefresh) {
				AccountSettings settings;
				AuthRegistry instance = AuthRegistry.getInstance();
				// The settings stored under "ALL" are created when missing. They then record the
				// current account's key as "default_user".
				settings = instance.getAccountSettings().get("ALL");
				if (settings == null) {
					settings = new AccountSettings(null);
					instance.getAccountSettings().put("ALL", settings);
				}
				settings.putString("default_user", AuthRegistry.getInstance().getAccount().getKey());

				// Fragment changes are not made after onSaveInstanceState. The reset then waits
				// for the end of onResumeFragments through pendingDrawerReset.
				if (!savingState) {
					// Reset the view and take the user home
					this.resetToDefaultFragment();
				} else {
					this.pendingDrawerReset = true;
				}

			}

			// A non-null account list is handed to a MailboxUpdateTask on TaskManager's messenger;
			// a null list skips the update.
			if (accounts != null){
				MailboxUpdateTask task = new MailboxUpdateTask(this, TaskManager.getInstance().getMessenger(), accounts);
				TaskManager.getInstance().submitTask(task, null);
			}
		}
	}

	@Override
	public void onAccountServiceBound(Messenger messenger) {
		// We have the messenger and we have the registration manager
		if (this.registrationManager != null){
			this.serviceMessenger = messenger;
			// The same messenger is given to TaskManager, which onFoldersUpdated later passes to
			// MailboxUpdateTask.
			TaskManager.getInstance().setMessenger(serviceMessenger);

			// Schedule a refresh unless a registration is already running
			if(!registrationInProgress) {
				this.registrationManager.scheduleRefresh();
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results arrive before onResume, so each case below only records a follow-up code and
		// bundle. Fragment work waits for onResumeFragments, which checks this flag.
		resultPending = true;
		switch (requestCode) {
			// Smart tags: OK keeps the tag bundle and its folderName as the title, and 1202 later
			// shows a SmartTagEmailListFragment with it. Cancel clears the action. 1101 becomes
			// 1208 with the reload bundle. Any other code leaves the previous pendingAction in
			// place.
			case 1001:
				if (resultCode == RESULT_OK) {
					setPendingAction(1202);
					pendingResultBundle = (data != null) ? data.getBundleExtra(ResultKeys.smartTagsKey) : null;
					if(pendingResultBundle != null){
						// Bundle.getString returns null when folderName is missing, so the title
						// can become null here.
						toolbarTitle = pendingResultBundle.getString("folderName");
					}
					if(getSupportActionBar() != null){
						getSupportActionBar().setTitle(toolbarTitle);
					}
				} else if (resultCode == RESULT_CANCELED) {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
				} else if (resultCode == 1101){
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				}
				break;

			// Archive folders: OK becomes 1203, which opens ArchiveFolderEmailListFragment with
			// the returned bundle. Codes other than OK and cancel change nothing.
			case 1002:
				if (resultCode == RESULT_OK) {
					setPendingAction(1203);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.archiveFoldersKey):null;
					if(pendingResultBundle != null){
						toolbarTitle = pendingResultBundle.getString("folderName");
					}
					if(getSupportActionBar() != null){
						getSupportActionBar().setTitle(toolbarTitle);
					}
				} else if(resultCode == RESULT_CANCELED){
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
				}
				break;

			// Each result code maps to a follow-up that needs the reload bundle. For example, 1102
			// becomes 1209, so onResumeFragments calls logoutAndWipe(true); 1106 becomes 1210, a
			// wipe without the warning. 1103 and 1214 both become 1207. Any code not listed other
			// than cancel only clears the credential error.
			case 1003:
				if (resultCode == 1101) {
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else if (resultCode == 1103) {
					setPendingAction(1207);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else if (resultCode == 1102) {
					setPendingAction(1209);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else if (resultCode == 1106) {
					setPendingAction(1210);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else if (resultCode == 1104) {
					setPendingAction(1211);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else if (resultCode == 1214) {
					setPendingAction(1207);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
					clearCredentialError();
				} else if (resultCode == RESULT_CANCELED) {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
				} else {
					clearCredentialError();
				}
				break;

			// Advanced search: OK keeps all the result extras for 1217. Cancel and 1107 both clear
			// the action, but only cancel also resets inBackground.
			case 1005:
				if (resultCode == RESULT_OK){
					setPendingAction(1217);
					pendingResultBundle = data!=null?data.getExtras():null;
					toolbarTitle = getResources().getString(R.string.uem_search_title);
					getSupportActionBar().setTitle(toolbarTitle);
				} else if (resultCode == RESULT_CANCELED){
					setPendingAction(1201);
					pendingResultBundle = null;
					inBackground = false;// prevent showing pin dialog
				} else if (resultCode == 1107){
					setPendingAction(1201);
					pendingResultBundle = null;
				}
				break;

			// Quick search: OK keeps the extras for 1204, which opens
			// SearchResultEmailListFragment under the quick search item.
			case 1006:
				if (resultCode == RESULT_OK) {
					setPendingAction(1204);
					pendingResultBundle = data!=null?data.getExtras():null;
					toolbarTitle = getResources().getString(R.string.uem_search_title);
					getSupportActionBar().setTitle(toolbarTitle);
				} else if (resultCode == RESULT_CANCELED) {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
					inBackground = false; // prevent showing pin dialog
				}
				break;

			// Saved searches follow the quick search pattern with 1215, plus the 1101 reload path
			// shared with other screens.
			case 1007:
				if (resultCode == RESULT_OK) {
					setPendingAction(1215);
					pendingResultBundle = data != null ? data.getExtras() : null;
					toolbarTitle = getResources().getString(R.string.uem_search_title);
					getSupportActionBar().setTitle(toolbarTitle);
				} else if (resultCode == RESULT_CANCELED) {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
					inBackground = false; // prevent showing pin dialog
				} else if (resultCode == 1101){
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				}
				break;

			// Both codes are handed to the detail fragment only on tablets and only when it is an
			// EmailFullViewFragment. The activity itself keeps no follow-up.
			case 1008:
			case 1009:

				if(DeviceInfo.getInstance().isTablet()) {
					FragmentManager fm = getSupportFragmentManager();
					Fragment detailFrag = fm.findFragmentById(R.id.main_detail_fragment);
					if(detailFrag != null && detailFrag instanceof EmailFullViewFragment) {
						detailFrag.onActivityResult(requestCode, resultCode,  data);
					}
				}
				setPendingAction(1201);//get rid of pending action, nothing to do
				break;

			// 1212 keeps the returned extras. On phones onResumeFragments reads them to scroll the
			// master list back to the selected message.
			case 1010:
				if (1212 == resultCode) {
					setPendingAction(1212);
					pendingResultBundle = (data!=null)?data.getExtras():null;
				} else if (resultCode == 1101){
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				}
				break;

			// Composer results: OK becomes 1015, which refreshes a pull list in the master pane,
			// and 1101 takes the reload path. Anything else clears the action. inBackground is
			// reset for every result code here.
			case 1011:
				if (resultCode == 1101) {
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else if(resultCode == RESULT_OK) {
					setPendingAction(1015);
					pendingResultBundle = null;
				} else {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
				}
				inBackground = false;// prevent showing pin dialog
				break;

			// Settings: apart from the 1101 reload, every result simply clears the action.
			case 1013:
				if (resultCode == 1101) {
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
				}
				break;

			// The contact dialog follows a completed first-run tour only below API level 23. For
			// example, SDK 22 with RESULT_OK gives 1213 and then showContactPermissionDialog; on
			// SDK 23 or higher the action is cleared.
			case 1014:
				int aSdk = Build.VERSION.SDK_INT;
				if (( resultCode == RESULT_OK) && (aSdk < 23)) {
					setPendingAction(1213);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				} else {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
				}
				break;

			// Managed senders: any result clears the action and resets inBackground.
			case 1016:
				setPendingAction(1201);//get rid of pending action, nothing to do
				pendingResultBundle = null;
				inBackground = false;
				break;

			// Recent searches follow the saved search pattern but use 1216, which selects the
			// recent search drawer item.
			case 1017:
				if (resultCode == RESULT_OK) {
					setPendingAction(1216);
					pendingResultBundle = data != null ? data.getExtras() : null;
					toolbarTitle = getResources().getString(R.string.uem_search_title);
					getSupportActionBar().setTitle(toolbarTitle);
				} else if (resultCode == RESULT_CANCELED) {
					setPendingAction(1201);//get rid of pending action, nothing to do
					pendingResultBundle = null;
					inBackground = false; // prevent showing pin dialog
				} else if (resultCode == 1101){
					setPendingAction(1208);
					pendingResultBundle = data!=null?data.getBundleExtra(ResultKeys.reloadAppKey):null;
				}
				break;

			// Any other request code clears the action and is passed to the base class.
			default:
				setPendingAction(1201);//get rid of pending action, nothing to do
				super.onActivityResult(requestCode, resultCode, data);
				break;

		}

	}

	@Override
	public void onBackPressed() {

		// The base class handles the back press first, and the checks below read the state it
		// leaves behind.
		super.onBackPressed();

		// Nothing more to do while the drawer is open.
		if (isDrawerOpen()) {
			return;

		} else if (navigationFragmentManager.hasMasterFragment()) {
			// When navigationFragmentManager reports a master fragment, the title, the drawer menu
			// and navItemId are reset to the main list, matching resetToDefaultFragment without
			// replacing fragments.
			setPendingAction(1201);//get rid of pending action, nothing to do
			toolbarTitle = toolbarMainTitle;
			setToolbarTitle(toolbarTitle);
			rebuildMenu(R.menu.activity_main_drawer_support, navMainItemId);
			navItemId = navMainItemId;
		}

	}

	@Override
	public void onClick(View v) {
		// Only the compose button is handled. The composer starts with an empty detail bundle, and
		// its result returns under 1011.
		if (v.getId() == R.id.main_composer_fab) {
			Intent intent = new Intent(this, EmailComposerActivityV2.class);
			intent.putExtra("emailDetailBundleData", new Bundle());
			startActivityForResult(intent, 1011);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		BaseRequest.initAppVersion(getApplicationContext());

		setContentView(R.layout.activity_main);

		// setFabVisible depends on this overlay, so it must be assigned before the first onResume.
		notClickableOverlay = (FrameLayout) findViewById(R.id.main_notclickable_fragment);

		// Bind progress bar
		bindProgressBar(R.id.main_listloader_progressbar);
		// Bind Primary toolbar
		bindMainToolbar(R.id.main_toolbar);
		// Bind Secondary toolbar
		if (DeviceInfo.getInstance().isTablet()) {
			// Only tablets bind the detail toolbar; setOnHoldMenuEnabled checks for the tablet
			// case before using it.
			bindSecondaryToolbar(R.id.detail_toolbar);
		}

		// Bind Navigation drawer views.
		setupDrawer(R.id.drawer_layout, R.id.nav_view);
		getNavigationView().setNavigationItemSelectedListener(this);
		composeButton = findViewById(R.id.main_composer_fab);
		composeButton.setOnClickListener(this);

		// Create NavigationFragmentManager.
		navigationFragmentManager = new NavigationFragmentManager(getSupportFragmentManager(), R.id.main_master_fragment, R.id.main_detail_fragment, this);

		// Set default selection.
		refreshNavigationState();

		//Add service delegate
		bindAccountService();
		// The receiver goes through LocalBroadcastManager, so it only gets broadcasts sent inside
		// this app process under "actionLocalMessage".
		LocalBroadcastManager.getInstance(this).registerReceiver(localMessageReceiver, new IntentFilter("actionLocalMessage"));

		// toolbarTitle is inherited; it is set again later by navigation and results.
		getSupportActionBar().setTitle(toolbarTitle);

		// On recreation the fragment manager restores the master pane itself, so a new master
		// fragment and the tour check run only on first creation.
		if (savedInstanceState != null){
			// A platform (non-support) fragment left in the detail container is removed
			// synchronously. commitNow exists on android.app.FragmentTransaction only from API 24,
			// hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				android.app.Fragment detail = getFragmentManager().findFragmentById(R.id.main_detail_fragment);
				if (detail != null){
					getFragmentManager().beginTransaction()
							.remove(detail).commitNow();
				}
			}
		} else {
			// Set master mailbox fragment.
			Fragment f = createMasterFragment(new Bundle());
			navigationFragmentManager.showMasterFragment(f);

            AppPreferences.setFirstAccountAdded(this, false);
            AccountSettings settings;
            settings = AuthRegistry.getInstance().getAccountSettings().get("ALL");

            if (settings != null) {
                // An empty "wasTourShown" means the tour has not run. The flag is written and
                // saved before the tour starts, so a later fresh start finds it set. The tour's
                // result comes back as 1014.
                if (settings.getString("wasTourShown").isEmpty()) {
                    settings.putString("wasTourShown","wasTourShown");

                    SettingsSaveTask settingsSaveTask = new SettingsSaveTask(getApplicationContext(), settings,  null);
                    TaskManager.getInstance().submitTask(settingsSaveTask, null);

                    Intent tourActivity = new Intent(this, TourActivity.class);
                    tourActivity.putExtra("isFirstTime", true);
                    startActivityForResult(tourActivity, 1014);
                }
            }
        }

        // Registered last, after navigationFragmentManager exists, because onSettingsChanged and
        // onFoldersUpdated call into it.
        AuthRegistry.getInstance().setRefreshListener(this);
		AuthRegistry.getInstance().setFoldersListener(this);
		AuthRegistry.getInstance().setSettingsListener(this);

	}

	@Override
	protected void onDestroy() {

		// Unregistered first, so no broadcast action reaches a half-torn-down activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localMessageReceiver);

		// Same guard as logoutAndWipe: tasks are cancelled only when both the controller and the
		// messenger are present.
		if (this.registrationManager != null && serviceMessenger != null) {
			registrationManager.cancelTasks();
		}
		// Clearing these makes the guards in registerNow and startRegistration fail if they are
		// called after destruction.
		registrationManager = null;
		serviceClient = null;
		serviceMessenger = null;

		// Unbinding only when a connection exists allows for bindAccountService not having run.
		if (accountServiceConnection != null){
			this.unbindService(accountServiceConnection);
			accountServiceConnection = null;
		}

		// AuthRegistry keeps one listener of each kind, so clearing them stops calls into this
		// destroyed activity.
		AuthRegistry.getInstance().setRefreshListener(null);
		AuthRegistry.getInstance().setSettingsListener(null);
		AuthRegistry.getInstance().setFoldersListener(null);

		setPendingAction(1201);//get rid of pending action, nothing to do
		super.onDestroy();

	}

	@Override
	public void onPause() {
		// The compose button is disabled and covered while paused; onResumeFragments or
		// onPinlockDismissed enable it again.
		setFabVisible(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From here on, onFoldersUpdated resets the view at once instead of deferring the reset.
		savingState = false;
		//Initially set to Hidden until we know what we are doing here.
		setFabVisible(false);
	}

	@Override
	protected void onResumeFragments() {

		// The button is enabled unless the activity came back from the background and a pin lock
		// is required. In that case onPinlockDismissed enables it later.
		if (!inBackground || !isPinlockRequired()){
			setFabVisible(true);
		}
		super.onResumeFragments();

		// Cleared before the switch so that each recorded result is acted on only once, even if a
		// case below throws or restarts the app.
		if (resultPending) {

			resultPending = false;

			switch(pendingAction) {
				// 1015 comes from a composer OK and only asks a pull list in the master pane to
				// refresh.
				case 1015: {
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_master_fragment);
					if (fragment instanceof AbstractEmailPullListFragment ) {
						((AbstractEmailPullListFragment) fragment).onRefresh();
					}
					break;
				}

				case 1201:
					//Make sure to set the Checked Item again.
					setMenuItemChecked(navItemId, true);
					break;

				// 1202 needs the smart tag bundle; with none, the drawer and lists stay as they
				// are.
				case 1202:
					//Get the Smart Tag Id from the bundle
					if (pendingResultBundle!=null){
						closeDrawer();
						rebuildMenu(R.menu.activity_main_drawer_support, R.id.nav_smart);
						navItemId = R.id.nav_smart;
						Fragment smartFragment = new SmartTagEmailListFragment();
						smartFragment.setArguments(pendingResultBundle);
						navigationFragmentManager.showSecondaryFragment(smartFragment);
					}
					break;

				case 1203:
					if (pendingResultBundle != null) {
						closeDrawer();
						rebuildMenu(R.menu.activity_main_drawer_support, R.id.nav_archive);
						navItemId = R.id.nav_archive;
						Fragment archiveDetailFragment = new ArchiveFolderEmailListFragment();
						archiveDetailFragment.setArguments(pendingResultBundle);
						navigationFragmentManager.showSecondaryFragment(archiveDetailFragment);
					}
					break;

				// Search results can also arrive through PendingPayloadHolder, so a null bundle
				// still opens the result list when a payload is waiting.
				case 1204: {
					if (pendingResultBundle != null || PendingPayloadHolder.hasPendingPayload()){
						closeDrawer();
						rebuildMenu(R.menu.activity_main_drawer_support, R.id.nav_quicksearch);
						navItemId = R.id.nav_quicksearch;
						Fragment searchFragment = new SearchResultEmailListFragment();
						searchFragment.setArguments(pendingResultBundle);
						navigationFragmentManager.showSecondaryFragment(searchFragment);
					}
					break;
				}

				// onActivityResult does not set 1205, so this case runs only when another caller
				// sets it through the public setPendingAction.
				case 1205:
					this.restartToLauncher();
					break;

				// 1207, 1208 and 1211 all need the reload bundle from the result; a result that
				// carried none leaves the screen unchanged.
				case 1207:
					if (pendingResultBundle != null) {
						this.resetToDefaultFragment();
					}
					break;

				case 1208:
					if (pendingResultBundle != null) {
						this.restoreOrResetFragment();
					}
					break;

				// 1209 wipes with the user warning and 1210 without. Both come from request 1003
				// and need the reload bundle.
				case 1209:
					if (pendingResultBundle != null) {
						this.logoutAndWipe(true);
					}
					break;

				case 1210:
					if (pendingResultBundle != null) {
						this.logoutAndWipe(false);
					}
					break;

				case 1211:
					if (pendingResultBundle != null) {
						this.resetToDefaultFragment();
						this.registerNow();
					}
					break;

				// Acts only on phones, only when the master is a pull list and the bundle exists.
				// The list scrolls to the returned index (-1 when absent). On-hold lists also get
				// their selection back, copied into a set, when the returned id list is non-empty.
				case 1212:
					if(!DeviceInfo.getInstance().isTablet()){
						FragmentManager fm = getSupportFragmentManager();
						Fragment masterFragment = fm.findFragmentById(R.id.main_master_fragment);
						if (masterFragment instanceof AbstractEmailPullListFragment ) {

							if(pendingResultBundle != null) {
								//select the message at the returned index
								int selectedMessageIndex = pendingResultBundle.getInt(ResultKeys.selectedMessageIndexKey, -1);
								((AbstractEmailPullListFragment)masterFragment).scrollToPosition(selectedMessageIndex);

								//for OnHold items highlight the selected items again
								if (masterFragment instanceof OnHoldEmailListFragment){
									ArrayList<String> selectedItems = pendingResultBundle.getStringArrayList(ResultKeys.messageIdListKey);
									if (selectedItems != null && !selectedItems.isEmpty()){
										((OnHoldEmailListFragment)masterFragment).setSelectedItems(new HashSet<>(selectedItems));
									}
								}
							}
						}
					}
					break;

				// Reached only through the tour result (1014) on API levels below 23.
				case 1213:
					this.showContactPermissionDialog();
					break;

				case 1215: {
					if (pendingResultBundle != null || PendingPayloadHolder.hasPendingPayload()){
						closeDrawer();
						rebuildMenu(R.menu.activity_main_drawer_support, R.id.nav_savedsearch);
						navItemId = R.id.nav_savedsearch;
						Fragment searchFragment = new SearchResultEmailListFragment();
						searchFragment.setArguments(pendingResultBundle);
						navigationFragmentManager.showSecondaryFragment(searchFragment);
					}
					break;
				}

				case 1216: {
					if (pendingResultBundle != null || PendingPayloadHolder.hasPendingPayload()){
						closeDrawer();
						rebuildMenu(R.menu.activity_main_drawer_support, R.id.nav_recentsearch);
						navItemId = R.id.nav_recentsearch;
						Fragment searchFragment = new SearchResultEmailListFragment();
						searchFragment.setArguments(pendingResultBundle);
						navigationFragmentManager.showSecondaryFragment(searchFragment);
					}
					break;
				}

				case 1217: {
					if (pendingResultBundle != null || PendingPayloadHolder.hasPendingPayload()){
						closeDrawer();
						rebuildMenu(R.menu.activity_main_drawer_support, R.id.nav_advancedsearch);
						navItemId = R.id.nav_advancedsearch;
						Fragment searchFragment = new SearchResultEmailListFragment();
						searchFragment.setArguments(pendingResultBundle);
						navigationFragmentManager.showSecondaryFragment(searchFragment);
					}
					break;
				}

				default:
					break;



			}

		}

		//Reset the drawer.
		if (pendingDrawerReset){
			// Runs after the pending action, so a reset deferred by onFoldersUpdated replaces
			// whatever list that action showed.
			pendingDrawerReset = false;
			this.resetToDefaultFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Set before super so that onFoldersUpdated sees it from this point until onResume.
		savingState = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start tries to schedule a refresh, subject to the same guards as registerNow.
		this.startRegistration();
	}

	@Override
	public void onSettingsChanged(Map<String, AccountSettings> allSettings) {
		// Settings are looked up in AuthRegistry under the lower-cased key of the current account.
		// With no account, an empty key or no entry, a blank AccountSettings is used.
		AuthRegistry instance = AuthRegistry.getInstance();
		AccountSettings settings = null;
		Entity account = instance.getAccount();
		if (account != null && account.getKey() != null && account.getKey().length() > 0) {
			settings = instance.getAccountSettings().get(account.getKey().toLowerCase());
		}

		if (settings == null) {
			settings = new AccountSettings(null);
		}

		//We have new settings, so redo menu items.
		applyMenuVisibility(settings, account);
		// Menu visibility, the selected drawer item, the title and compose visibility are all
		// derived from the same settings object, in this order.
		selectNavigationItem(settings);
		setToolbarTitle(toolbarTitle);
		applyComposeVisibility(settings);

		// Only a pull list in the secondary slot is told to refresh its pull state; other fragment
		// types are left untouched.
		Fragment fragment = navigationFragmentManager.getSecondaryFragment();
		if (fragment instanceof AbstractEmailPullListFragment) {
			((AbstractEmailPullListFragment) fragment).refreshPullState();
		}

	}

	/**
	 * Asks the user whether the device contacts may be synced, unless this was already answered.
	 */
	public void showContactPermissionDialog() {

		AccountSettings settings;
		AuthRegistry instance = AuthRegistry.getInstance();
		// Without "ALL" settings there is nothing to read or save, so no dialog is shown.
		settings = instance.getAccountSettings().get("ALL");
		if (settings == null) {
			return;
		}

		// The dialog appears only while the value reads -1. A button answer stores "1" or "0", so
		// a later call returns without asking again.
		int syncOnBoot = settings.getInt("sync_with_local_contacts");
		if (-1 == syncOnBoot) {
			Entity account = AuthRegistry.getInstance().getAccount();
			if (account == null) {
				return;
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.dialog);
			// The two pro client types get a different message text; every other client type gets
			// the standard one.
			switch (ManagedAppConfig.getInstance(this).getClientType()) {
				case EAndroidPro:
				case EBlackBerry10Pro: {
					alert.setMessage(getResources().getString(R.string.ixreto_pro_device_contact_permission_text));
				}
				break;

				default: {
					alert.setMessage(getResources().getString(R.string.ixreto_device_contact_permission_text));
				}
				break;
			}

			// Yes stores "1" and saves the settings. Copying device contacts starts only once the
			// save task reports finished, so the copy runs after the setting is stored.
			alert.setPositiveButton(getResources().getText(R.string.uem_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AccountSettings settings;
					AuthRegistry instance = AuthRegistry.getInstance();
					settings = instance.getAccountSettings().get("ALL");
					if (settings != null) {
						settings.putString("sync_with_local_contacts", "1");
						SettingsSaveTask settingsSaveTask = new SettingsSaveTask(MainActivity.this, settings, null);
						TaskManager.getInstance().submitTask(settingsSaveTask, new TaskCallback() {
							@Override
							public void onTaskFinished(int action, Object taskResult) {
								CopyDeviceContactListTask notebookTask = new CopyDeviceContactListTask(MainActivity.this);
								TaskManager.getInstance().submitTask(notebookTask, null);
							}

							@Override
							public void onTaskInProgress(Object taskResult) {

							}
						});
					}
				}
			});

			// No stores "0" and saves, with no further task.
			alert.setNegativeButton(getResources().getText(R.string.uem_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// hide the dialog and store that the sync is not allowed
					AccountSettings settings;
					AuthRegistry instance = AuthRegistry.getInstance();
					settings = instance.getAccountSettings().get("ALL");
					if (settings != null) {
						settings.putString("sync_with_local_contacts", "0");
						SettingsSaveTask settingsSaveTask = new SettingsSaveTask(MainActivity.this.getApplicationContext(), settings, null);
						TaskManager.getInstance().submitTask(settingsSaveTask, null);
					}
				}
			});

			// Back and outside touches cannot close the dialog. The cancel and dismiss listeners
			// write "0" only while the value still reads -1, so an answer already stored through a
			// button is left as it is.
			alert.setCancelable(false);
			AlertDialog dialog = alert.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AccountSettings settings;
					AuthRegistry instance = AuthRegistry.getInstance();
					settings = instance.getAccountSettings().get("ALL");
					if (settings != null) {
						int syncOnBoot = settings.getInt("sync_with_local_contacts");
						if (-1 == syncOnBoot) {
							settings.putString("sync_with_local_contacts", "0");
							SettingsSaveTask settingsSaveTask = new SettingsSaveTask(MainActivity.this.getApplicationContext(), settings, null);
							TaskManager.getInstance().submitTask(settingsSaveTask, null);
						}
					}
				}
			});

			// Dismiss also runs after a button press. The -1 check here keeps it from overwriting
			// the stored answer.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					AccountSettings settings;
					AuthRegistry instance = AuthRegistry.getInstance();
					settings = instance.getAccountSettings().get("ALL");
					if (settings != null) {
						int syncOnBoot = settings.getInt("sync_with_local_contacts");
						if (-1 == syncOnBoot) {
							settings.putString("sync_with_local_contacts", "0");
							SettingsSaveTask settingsSaveTask = new SettingsSaveTask(MainActivity.this.getApplicationContext(), settings, null);
							TaskManager.getInstance().submitTask(settingsSaveTask, null);
						}
					}
				}
			});
			// A dialog is not shown on an activity that is already finishing.
			if (!isFinishing()) {
				dialog.show();
			}
		}

	}

	/**
	 * Creates appropriate master fragment.
	 */
	public Fragment createMasterFragment(Bundle fragmentBundle) {

		// Reads the session through AuthManager, not AuthRegistry directly. Account settings are
		// read only when the session is an AuthRegistry.
		AuthService session = AuthManager.getInstance().getSession();

		AccountSettings settings = null;
		// A session without an account triggers a restart, yet a fragment is still built from
		// blank settings and returned.
		if (session != null && session.getAccount() == null){
			restartToLauncher();
		} else if (session instanceof AuthRegistry) {
			AuthRegistry authSession = (AuthRegistry)session;
			Entity account = session.getAccount();
			if (account != null && account.getKey() != null && account.getKey().length() > 0) {
				settings = authSession.getAccountSettings().get(account.getKey().toLowerCase());
			}
		}
		if(settings == null) {
			settings = new AccountSettings(null);
		}

		// The first enabled setting wins, in this order: inbox, sent, personal hold, moderated
		// hold, bounced, rejected. With none allowed an EmptyMasterFragment gets
		// getExchangeFolder. The passed bundle is modified, which is why callers pass a new
		// Bundle.
		Fragment fragment;
		// Resolve master fragment.
		if (settings.isEnabled("Continuity.Mailbox.ReceivedItems")){
			fragment = new OnlineInboxEmailListFragment();
			fragment.setArguments(fragmentBundle);
		} else if (settings.isEnabled("Continuity.Mailbox.SentItems")){
			fragment = new SentItemsEmailListFragment();
			fragment.setArguments(fragmentBundle);
		} else if (settings.isEnabled("Gateway.OnHoldItems.Personal")) {
			// The admin on-hold list has no branch here, so it is never the default master; only
			// its drawer item opens it.
			fragment = new OnHoldPersonalEmailListFragment();
			fragmentBundle.putInt("onHoldType", OnHoldType.E_ON_HOLD_TYPE_PERSONAL.ordinal());
			fragment.setArguments(fragmentBundle);
		} else if (settings.isEnabled("Gateway.OnHoldItems.Moderated")) {
			fragment = new OnHoldModeratedEmailListFragment();
			fragmentBundle.putInt("onHoldType", OnHoldType.E_ON_HOLD_TYPE_MODERATED.ordinal());
			fragment.setArguments(fragmentBundle);
		}  else if (settings.isEnabled("Gateway.Transfer.BounceView")) {
			// Example: with received, sent and both on-hold settings off but both the bounce and
			// rejection views on, this branch wins and the bundle gets the EBounced ordinal; the
			// rejected list is chosen only when bounce view is off.
			fragment = new BouncedListFragment();
			fragmentBundle.putInt("bouncedRejectedType", MessageApi.MailboxType.EBounced.ordinal());
			fragment.setArguments(fragmentBundle);
		} else if (settings.isEnabled("Gateway.Transfer.RejectionView")) {
			fragment = new RejectedListFragment();
			fragmentBundle.putInt("bouncedRejectedType", MessageApi.MailboxType.ERejected.ordinal());
			fragment.setArguments(fragmentBundle);
		} else {
			fragment = new EmptyMasterFragment();
			fragmentBundle.putBoolean("getExchangeFolder", true);
			fragment.setArguments(fragmentBundle);
		}

		return fragment;
	}

	@Override
	public void onRefresh() {
		// An AuthRegistry refresh only redraws the drawer header; lists and settings are left
		// untouched.
		this.recreateNavigationHeader();
	}


	public void bindAccountService() {
		// The controller is created before binding because onAccountServiceBound stores the
		// messenger only when it exists. BIND_AUTO_CREATE starts the service if it is not already
		// running.
		this.registrationManager = new SyncController(this);
		Intent intent = new Intent(this, AccountService.class);
		AccountServiceConnection connection = new AccountServiceConnection(this);
		accountServiceConnection = connection;
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}


}
