/*
 * Base activity for a mail client's navigation screens: it hosts a drawer menu, a main and a
 * secondary toolbar, a progress bar, a compose button and master/detail fragment containers.
 * onCreate restores or defaults the selected item and titles and creates the visibility map; the
 * bind and setupDrawer methods then attach the views. refreshNavigationState reads the current
 * account's settings from AuthRegistry and calls applyMenuVisibility, then selectNavigationItem,
 * then applyComposeVisibility, so the menu items, the checked item and the compose button all
 * follow the same permissions. Recorded item visibility lets rebuildMenu restore a freshly
 * inflated menu and lets section headers disappear once all their items are hidden.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.AppPreferences;
import com.ixreto.android.uem2.email.fragments.EmailFullViewFragment;
import com.ixreto.android.uem2.email.fragments.OnHoldEmailFullViewFragment;
import com.ixreto.secure.text.BuildFlags;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.msa.v3.application.gui.view.email.fragment.AbstractEmailPullListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.BouncedRejectedListFragment;
import com.ixreto.msa.v3.application.gui.view.email.fragment.OnHoldEmailListFragment;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.NavigationFragmentManager;
import com.ixreto.msa.v3.application.presentation.views.custom.NavigationViewHeader;
import com.ixreto.msa.v3.application.presentation.views.fragments.AdminOnHoldFullViewFragment;
import com.ixreto.msa.v3.application.presentation.views.fragments.BouncedRejectedDetailFragment;
import com.ixreto.msa.v3.application.presentation.views.fragments.EmptyDetailFragment;
import com.ixreto.msa.v3.application.presentation.views.fragments.LogoDetailFragment;

import java.util.HashMap;
import java.util.Map;

public class NavigationManagerActivity extends ConnectableActivity {

	// Use this number when saved enter or exit animation values are unset, so when starting intent with animation, it will not call overridetransition
	private static int unsetValue = -1;

	// Menu item ID of the debug entry
	public static final int debugMenuId = View.generateViewId();

	private DrawerLayout drawerLayout;
	protected NavigationView navigationView;
	private Toolbar mainToolbar;
	private Toolbar secondaryToolbar;
	private ProgressBar progressBar;
	private NavigationViewHeader navigationHeader;
	/**
	 * navMainItemId is the account's default screen, chosen by selectNavigationItem, and navItemId
	 * is the item currently checked. Both are saved in onSaveInstanceState and read back in
	 * onCreate, together with the two titles.
	 */
	protected int navMainItemId;
	protected int navItemId;
	protected String toolbarMainTitle;
	protected String toolbarTitle;

	/**
	 * Maps menu item id to the last visibility passed to setMenuItemVisible. It is created in
	 * onCreate, so no visibility call may come before that. An id that was never set counts as
	 * shown when section headers are evaluated.
	 */
	protected HashMap<Integer, Boolean> visibilityStates;
	protected NavigationFragmentManager navigationFragmentManager;
	protected FloatingActionButton composeButton;

	/**
	 * Also installs the toolbar as the support action bar, so this must run before setupDrawer,
	 * whose toggle is built on mainToolbar.
	 */
	protected void bindMainToolbar(int mainToolbarId) {
		mainToolbar = (Toolbar)this.findViewById(mainToolbarId);
		this.setSupportActionBar(mainToolbar);
	}

	protected void bindSecondaryToolbar(int secondaryToolbarId) {
		secondaryToolbar = (Toolbar)this.findViewById(secondaryToolbarId);
	}

	public void clearSecondaryMenu() {
		secondaryToolbar.getMenu().clear();
	}

	public static int getUnsetValue() {
		return unsetValue;
	}

	protected void bindProgressBar(int progressBarId) {
		progressBar = (ProgressBar)this.findViewById(progressBarId);
	}

	/**
	 * Does nothing until setupDrawer has assigned drawerLayout. LOCK_MODE_LOCKED_CLOSED keeps the
	 * drawer shut and blocks the user from swiping it open.
	 */
	public void setDrawerEnabled(boolean enabled) {
		if (null != drawerLayout) {
			if (enabled) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
			else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
	}

	public void setToolbarTitle(String title) {
		mainToolbar.setTitle(title);
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	public void closeDrawer() {
		if (isDrawerOpen()) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	public void openDrawerIfClosed() {
		if(!isDrawerOpen()) {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	/**
	 * Like openDrawer and closeDrawer, this needs setupDrawer to have run first, because
	 * drawerLayout is only assigned there.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public NavigationView getNavigationView() {
		return navigationView;
	}

	public Toolbar getSecondaryToolbar() {
		return secondaryToolbar;
	}

	/**
	 * The toggle links the drawer to mainToolbar's navigation icon, so bindMainToolbar must have
	 * been called first.
	 */
	protected void setupDrawer(int drawerId, int navigationViewId) {
		drawerLayout = (DrawerLayout)findViewById(drawerId);
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mainToolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Hide keyboard while the navigation drawer slides
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// Every link in the chain is checked because there may be no focused view, and so
				// no window token, while the drawer moves.
				if(inputMethodManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}

				super.onDrawerSlide(drawerView, slideOffset);
			}
		};

		drawerLayout.setDrawerListener(mDrawerToggle);
		// syncState matches the toolbar icon to the drawer's current open or closed state right
		// after the listener is attached.
		mDrawerToggle.syncState();

		navigationView = (NavigationView)findViewById(navigationViewId);
		// The header is built in code rather than taken from the layout, which lets
		// recreateNavigationHeader swap it for a new instance later.
		navigationHeader = new NavigationViewHeader(this, null);

		navigationView.addHeaderView(navigationHeader);

		/* Add debug menu item */
		if(BuildFlags.isQaBuild) {
			// debugMenuId is generated once per process, so the same id can be found again by
			// rebuildMenu and applyMenuVisibility.
			MenuItem item = navigationView.getMenu().add(0, debugMenuId, Menu.NONE, "Debug");
			item.setIcon(getResources().getDrawable(R.drawable.ic_adb));
		}
	}

	/**
	 * The first enabled setting in this order becomes the main item, so the order sets which screen
	 * wins when several are allowed. If none is allowed, -1001 marks "no item" and the title is
	 * empty.
	 */
	public void selectNavigationItem(AccountSettings accountSettings) {
		if(accountSettings.isEnabled("Continuity.Mailbox.ReceivedItems")) {
			navMainItemId = R.id.nav_inbox;
			toolbarMainTitle = getResources().getString(R.string.uem_inbox_title);
		}
		else if(accountSettings.isEnabled("Continuity.Mailbox.SentItems")) {
			navMainItemId = R.id.nav_sent;
			toolbarMainTitle = getResources().getString(R.string.uem_sent_items_title);
		}
		else if(accountSettings.isEnabled("Gateway.OnHoldItems.Personal")) {
			navMainItemId = R.id.nav_personalhold;
			toolbarMainTitle = getResources().getString(R.string.nav_personalhold_item);
		}
		else if(accountSettings.isEnabled("Gateway.OnHoldItems.Moderated")) {
			navMainItemId = R.id.nav_moderatedhold;
			toolbarMainTitle = getResources().getString(R.string.nav_moderatedhold_item);
		}
		else if(accountSettings.isEnabled("HELD_READ")) {
			navMainItemId = R.id.navadmindhold;
			toolbarMainTitle = getResources().getString(R.string.nav_adminhold_item);
		}
		else if(accountSettings.isEnabled("Gateway.Transfer.BounceView")) {
			navMainItemId = R.id.nav_bounced;
			toolbarMainTitle = getResources().getString(R.string.nav_bounced_messages_item);
		}
		else if(accountSettings.isEnabled("Gateway.Transfer.RejectionView")) {
			navMainItemId = R.id.nav_rejected;
			toolbarMainTitle = getResources().getString(R.string.nav_rejected_messages_item);
		}
		else {
			navMainItemId = -1001;
			toolbarMainTitle = "";

			// Expand drawer when no secondary fragment loaded (all menu items inside drawer ar hidden)
			if(navigationFragmentManager.getSecondaryFragment() == null) {
				openDrawer();
			}
		}

		// The checked item moves to the main item only when a master fragment exists. Otherwise
		// navItemId keeps its earlier value, for example a value restored in onCreate, and that
		// item is checked again.
		if(null != navigationFragmentManager && navigationFragmentManager.hasMasterFragment()) {
			navItemId = navMainItemId;
			toolbarTitle = toolbarMainTitle;
		}
		setMenuItemChecked(navItemId, true);
	}

	public void setMenuItemChecked(int menuItemId, boolean checked) {
		// The -1001 sentinel is skipped, so the no-permission case never looks up a menu item.
		if (menuItemId != -1001) {
			MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
			menuItem.setChecked(checked);
		}
	}

	/**
	 * Besides toggling the item, this updates each section header. A header is hidden only when
	 * every item in its section has been recorded as hidden. Example: personal and moderated hold
	 * set to false while the admin hold item was never set leaves the ON HOLD header visible.
	 */
	public void setMenuItemVisible(int menuItemId, boolean visible) {
		/* Hide/dispaly specific menu item */
		MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
		// An id missing from the current menu is still recorded, so rebuildMenu can apply it after
		// a menu that contains it is inflated.
		if(menuItem != null) {
			menuItem.setVisible(visible);
		}

		/* Keep track if it is expliclitly set to hidden or diplayed */
		visibilityStates.put(menuItemId, visible);

		// Check for "ON HOLD" section
		if((visibilityStates.containsKey(R.id.nav_personalhold) && visibilityStates.get(R.id.nav_personalhold) == false) &&
				(visibilityStates.containsKey(R.id.nav_moderatedhold) && visibilityStates.get(R.id.nav_moderatedhold) == false) &&
				(visibilityStates.containsKey(R.id.navadmindhold) && visibilityStates.get(R.id.navadmindhold) == false)) {
			navigationView.getMenu().findItem(R.id.nav_header_on_hold).setVisible(false);
		}
		else {
			navigationView.getMenu().findItem(R.id.nav_header_on_hold).setVisible(true);
		}

		// Check for "BOUNCED & REJECTED" section
		if((visibilityStates.containsKey(R.id.nav_bounced) && visibilityStates.get(R.id.nav_bounced) == false) &&
				(visibilityStates.containsKey(R.id.nav_rejected) && visibilityStates.get(R.id.nav_rejected) == false)) {
			navigationView.getMenu().findItem(R.id.nav_header_bounced_and_rejected).setVisible(false);
		}
		else {
			navigationView.getMenu().findItem(R.id.nav_header_bounced_and_rejected).setVisible(true);
		}

		// Check for "SEARCH" section
		if((visibilityStates.containsKey(R.id.nav_quicksearch) && visibilityStates.get(R.id.nav_quicksearch) == false) &&
				(visibilityStates.containsKey(R.id.nav_recentsearch) && visibilityStates.get(R.id.nav_recentsearch) == false) &&
				(visibilityStates.containsKey(R.id.nav_savedsearch) && visibilityStates.get(R.id.nav_savedsearch) == false) &&
				(visibilityStates.containsKey(R.id.nav_advancedsearch) && visibilityStates.get(R.id.nav_advancedsearch) == false)) {
			navigationView.getMenu().findItem(R.id.nav_header_search).setVisible(false);
		}
		else {
			navigationView.getMenu().findItem(R.id.nav_header_search).setVisible(true);
		}

		// Check for "SETTINGS" section
		if((visibilityStates.containsKey(R.id.nav_settings) && visibilityStates.get(R.id.nav_settings) == false) &&
				(visibilityStates.containsKey(R.id.nav_feedback) && visibilityStates.get(R.id.nav_feedback) == false) &&
				(visibilityStates.containsKey(R.id.nav_about) && visibilityStates.get(R.id.nav_about) == false) &&
				(visibilityStates.containsKey(R.id.nav_tour) && visibilityStates.get(R.id.nav_tour) == false)) {
			navigationView.getMenu().findItem(R.id.nav_header_settings).setVisible(false);
		}
		else {
			navigationView.getMenu().findItem(R.id.nav_header_settings).setVisible(true);
		}
	}

	/**
	 * Clearing and re-inflating drops the debug item and all visibility changes, so both are
	 * restored here. The item is checked before visibility is replayed.
	 */
	public void rebuildMenu(int resourceId, int itemToCheckId) {
		getNavigationView().getMenu().clear();
		getNavigationView().inflateMenu(resourceId);
		if(BuildFlags.isQaBuild) {
			MenuItem item = navigationView.getMenu().add(0, debugMenuId, Menu.NONE, "Debug");
			item.setIcon(getResources().getDrawable(R.drawable.ic_adb));
		}
		setMenuItemChecked(itemToCheckId, true);

		// Update menu items according to previous states
		if(!visibilityStates.isEmpty()) {
			// Each replayed call writes back the same key, which only replaces a value and does
			// not change the map's structure, so iterating the map at the same time is allowed.
			for (Map.Entry<Integer, Boolean> entry: visibilityStates.entrySet()) {
				setMenuItemVisible(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Replaces the header with a new instance, carrying over only whether it was expanded.
	 */
	public void recreateNavigationHeader() {
		boolean expanded = navigationHeader.isExpanded();
		navigationView.removeHeaderView(navigationHeader);
		navigationHeader = new NavigationViewHeader(this, null);
		navigationView.addHeaderView(navigationHeader);
		if(expanded) {
			navigationHeader.expand();
		}
	}

	/**
	 * The drawer starts closing first and the launch runs 250 ms later on this thread's Handler. A
	 * request code of -1 tells the runnable to call plain startActivity.
	 */
	public void startActivityDelayed(Intent intent, int enterAnim, int exitAnim) {
		closeDrawer();
		new Handler().postDelayed(new DelayedIntentRunnable(intent, -1, enterAnim, exitAnim), 250L);
	}

	/**
	 * Same as startActivityDelayed, but builds an explicit intent for the given class.
	 */
	public void startActivityClassDelayed(Class<?> cls, int enterAnim, int exitAnim) {
		closeDrawer();
		Intent intent = new Intent(this, cls);
		new Handler().postDelayed(new DelayedIntentRunnable(intent, -1, enterAnim, exitAnim), 250L);
	}

	/**
	 * Pass a request code other than -1; the runnable treats -1 as a plain start with no result.
	 */
	public void startActivityForResultDelayed(Intent intent, int requestCode, int enterAnim, int exitAnim) {
		closeDrawer();
		new Handler().postDelayed(new DelayedIntentRunnable(intent, requestCode, enterAnim, exitAnim), 250L);
	}

	/**
	 * Finds whatever fragment sits in the master container and, when it is one of the two list
	 * types, selects and scrolls to the position emailCount. Any other fragment, or a finishing
	 * activity, is left alone.
	 */
	public void refreshListFragment(int emailCount) {
		if(!this.isFinishing()) {
			Fragment refreshFragment =  getSupportFragmentManager().findFragmentById(R.id.main_master_fragment);
			if (refreshFragment instanceof AbstractEmailPullListFragment) {
				AbstractEmailPullListFragment fragment = (AbstractEmailPullListFragment)refreshFragment;
				fragment.selectItem(emailCount);
				fragment.scrollToPosition(emailCount);
			}
			else if (refreshFragment instanceof BouncedRejectedListFragment) {
				BouncedRejectedListFragment fragment = (BouncedRejectedListFragment)refreshFragment;
				fragment.selectItem(emailCount);
				fragment.scrollToPosition(emailCount);
			}
		}
	}

	public void refreshComposeVisibility() {
		AuthRegistry authRegistry = AuthRegistry.getInstance();
		Entity entity = authRegistry.getAccount();

		AccountSettings accountSettings = null;
		// Settings are keyed by the account key in lower case. A missing, null or empty key falls
		// through to a blank AccountSettings.
		if ((entity != null) && (entity.getKey() != null) && (entity.getKey().length() > 0)) {
			accountSettings = authRegistry.getAccountSettings().get(entity.getKey().toLowerCase());
		}

		if (accountSettings == null)
			accountSettings = new AccountSettings(null);

		// Compose is hidden when the account setting is off, or when the secondary fragment is an
		// on-hold or bounced/rejected list; otherwise it is shown.
		if(!accountSettings.isEnabled("Gateway.Email.Compose")) {
			composeButton.setVisibility(View.GONE);
		}
		else if (navigationFragmentManager.getSecondaryFragment() instanceof OnHoldEmailListFragment) {
			composeButton.setVisibility(View.GONE);
		}
		else if (navigationFragmentManager.getSecondaryFragment() instanceof BouncedRejectedListFragment) {
			composeButton.setVisibility(View.GONE);
		}
		else {
			composeButton.setVisibility(View.VISIBLE);
		}
	}

	public void applyComposeVisibility(AccountSettings accountSettings) {
		// A null settings object skips the permission check, so the fragment type alone then
		// decides visibility.
		if((accountSettings != null) && !accountSettings.isEnabled("Gateway.Email.Compose")) {
			composeButton.setVisibility(View.GONE);
		}
		else if (navigationFragmentManager.getSecondaryFragment() instanceof OnHoldEmailListFragment) {
			composeButton.setVisibility(View.GONE);
		}
		else if (navigationFragmentManager.getSecondaryFragment() instanceof BouncedRejectedListFragment) {
			composeButton.setVisibility(View.GONE);
		}
		else {
			composeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each item follows one account setting. The later calls can override earlier ones: the
	 * token-session check runs after the smart-tags line, so token sessions always hide smart
	 * tags.
	 */
	public void applyMenuVisibility(AccountSettings accountSettings, Entity entity) {
		// Mailbox menu items
		setMenuItemVisible(R.id.nav_inbox, accountSettings.isEnabled("Continuity.Mailbox.ReceivedItems"));
		setMenuItemVisible(R.id.nav_sent, accountSettings.isEnabled("Continuity.Mailbox.SentItems"));

		// On Hold menu section
		setMenuItemVisible(R.id.nav_personalhold, accountSettings.isEnabled("Gateway.OnHoldItems.Personal"));
		setMenuItemVisible(R.id.nav_moderatedhold, accountSettings.isEnabled("Gateway.OnHoldItems.Moderated"));
		Entity session = AuthRegistry.getInstance().getSession();
		// Admin hold also needs the current session to be a MailAccount; any other session or none
		// hides it whatever the setting says.
		setMenuItemVisible(R.id.navadmindhold, accountSettings.isEnabled("HELD_READ") && ((session != null) && (session instanceof MailAccount)));

		setMenuItemVisible(R.id.nav_bounced, accountSettings.isEnabled("Gateway.Transfer.BounceView"));
		setMenuItemVisible(R.id.nav_rejected, accountSettings.isEnabled("Gateway.Transfer.RejectionView"));
		setMenuItemVisible(R.id.nav_smart, accountSettings.isEnabled("Archive.Search.SmartTags"));

		// Archive folders menu item
		setMenuItemVisible(R.id.nav_archive, accountSettings.isEnabled("Archive.Folders"));

		// Search menu section
		setMenuItemVisible(R.id.nav_quicksearch, accountSettings.isEnabled("Archive.Search.Quick"));
		setMenuItemVisible(R.id.nav_advancedsearch, accountSettings.isEnabled("Archive.Search.Advanced"));
		setMenuItemVisible(R.id.nav_recentsearch, accountSettings.isEnabled("Archive.Search.Favourite"));
		setMenuItemVisible(R.id.nav_savedsearch, accountSettings.isEnabled("Archive.Search.Manage"));

		// Managed Senders menu item
		setMenuItemVisible(R.id.nav_managed_senders, accountSettings.isEnabled("Gateway.Block.ManagedSenders"));

		// Feedback menu item
		setMenuItemVisible(R.id.nav_feedback, "1".equals(accountSettings.getString("mso4.allowfeedback")));

		// Smart tags are hidden for token sessions
		if (AuthRegistry.getInstance().getSession() instanceof TokenSession) {
			setMenuItemVisible(R.id.nav_smart, false);
		}

		// Expose the debug build option
		if(BuildFlags.isQaBuild) {
			setMenuItemVisible(debugMenuId, true);
		}
	}

	/**
	 * Inner class holding everything needed to start an activity once the delay has passed. It
	 * uses the outer activity for the start and the transition.
	 */
	private class DelayedIntentRunnable implements Runnable {

		Intent intent;
		int enterAnim;
		int exitAnim;
		int requestCode;

		private DelayedIntentRunnable(Intent intent, int requestCode, int enterAnim, int exitAnim) {
			this.intent = intent;
			this.requestCode = requestCode;
			this.enterAnim = enterAnim;
			this.exitAnim = exitAnim;
		}

		@Override
		public void run() {
			/* In case of -1 request code start it aas any other intent, otherwise just start intent for result with provided request code */
			if(-1 == requestCode) {
				NavigationManagerActivity.this.startActivity(intent);
			}
			else {
				NavigationManagerActivity.this.startActivityForResult(intent, requestCode);
			}
			// The transition is overridden when either animation was given, meaning differs from
			// unsetValue. Example: enterAnim set and exitAnim -1 still calls
			// overridePendingTransition.
			if((enterAnim != unsetValue) || (exitAnim != unsetValue)) {
				NavigationManagerActivity.this.overridePendingTransition(enterAnim, exitAnim);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only with the drawer closed does it reach the default
		// back handling.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance must still find the "ALL" settings in AuthRegistry. If they are
		// gone, the task is cleared and MainActivity is started with the invalid-credential flag.
		if (savedInstanceState != null) {
			navItemId = savedInstanceState.getInt("NAV_ITEM_ID");
			navMainItemId = savedInstanceState.getInt("NAV_MAIN_ITEM_ID");
			toolbarTitle = savedInstanceState.getString("TOOLBAR_TITLE");
			toolbarMainTitle = savedInstanceState.getString("TOOLBAR_MAIN_TITLE");

			AccountSettings accountSettings = AuthRegistry.getInstance().getAccountSettings().get("ALL");
			if (accountSettings == null)
			{
				Intent intent = new Intent();
				// Reload the MainActivity with BUNDLE_IS_INVALID_CREDENTIAL extras
				intent.setClass(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("BUNDLE_IS_INVALID_CREDENTIAL", true);

				this.startActivity(intent);
				// finishAffinity closes this activity and the ones below it in the task, so
				// nothing returns to a screen without settings.
				finishAffinity();
			}
		}
		else {
			// Default values in case none saved
			toolbarMainTitle = this.getResources().getString(R.string.uem_inbox_title);
			// A fresh start defaults to the inbox for both the main item and the current item,
			// with matching titles.
			navItemId = navMainItemId = R.id.nav_inbox;
			toolbarTitle = toolbarMainTitle;
		}

		visibilityStates = new HashMap<>();
	}

	/**
	 * The keys must match those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("NAV_MAIN_ITEM_ID", navMainItemId);
		outState.putInt("NAV_ITEM_ID", navItemId);
		outState.putString("TOOLBAR_TITLE", toolbarTitle);
		outState.putString("TOOLBAR_MAIN_TITLE", toolbarMainTitle);
		super.onSaveInstanceState(outState);
	}

	public void refreshNavigationState() {
		AuthRegistry authRegistry = AuthRegistry.getInstance();
		AccountSettings accountSettings = null;
		Entity entity = null;

		// Settings are read only when a session exists. With no session and no first account
		// added, the app restarts to the launcher.
		if (authRegistry.getSession() != null) {
			entity = authRegistry.getAccount();
			if ((entity != null) && (entity.getKey() != null) && (entity.getKey().length() > 0)) {
				accountSettings = authRegistry.getAccountSettings().get(entity.getKey().toLowerCase());
			}
		}
		else if (!AppPreferences.isFirstAccountAdded(this)) {
			restartToLauncher();
		}

		// Every path that leaves settings unresolved, including each call without a session,
		// reaches this branch. The blank settings object lets the three apply calls below still
		// run.
		if (accountSettings == null)
		{
			accountSettings = new AccountSettings(null);
			restartToLauncher();
		}

		// Visibility is applied before the item is selected and checked; compose visibility comes
		// last and depends on the current secondary fragment.
		applyMenuVisibility(accountSettings, entity);
		selectNavigationItem(accountSettings);
		applyComposeVisibility(accountSettings);
	}

	public void showEmailFullView(Bundle bundle) {
		if(!this.isFinishing()) {
			EmailFullViewFragment fragment = new EmailFullViewFragment();
			fragment.setArguments(bundle);
			// commitAllowingStateLoss lets the swap happen even after state has been saved, but
			// such a change is not restored if the activity is recreated.
			getSupportFragmentManager().beginTransaction().replace(R.id.main_detail_fragment, fragment).commitAllowingStateLoss();
		}
	}

	public void showBouncedRejectedDetail(Bundle bundle) {
		if(!this.isFinishing()) {
			BouncedRejectedDetailFragment fragment = new BouncedRejectedDetailFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.main_detail_fragment, fragment).commitAllowingStateLoss();
		}
	}

	public void showOnHoldDetail(Bundle bundle) {
		if(!this.isFinishing() && bundle != null) {
			// The "isOnAdmin" flag picks the admin view; when it is absent it defaults to false
			// and the ordinary on-hold view is used. A null bundle shows nothing.
			if (bundle.getBoolean("isOnAdmin", false)) {
				AdminOnHoldFullViewFragment adminFragment = new AdminOnHoldFullViewFragment();
				adminFragment.setArguments(bundle);

				getSupportFragmentManager().beginTransaction().replace(R.id.main_detail_fragment, adminFragment).commitAllowingStateLoss();
			} else {
				OnHoldEmailFullViewFragment onHoldFragment = new OnHoldEmailFullViewFragment();
				onHoldFragment.setArguments(bundle);

				getSupportFragmentManager().beginTransaction().replace(R.id.main_detail_fragment, onHoldFragment).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Fills the detail container with an empty placeholder, committed the same way as the other
	 * detail swaps.
	 */
	public void showEmptyDetail() {
		if(!this.isFinishing()) {
			EmptyDetailFragment fragment = new EmptyDetailFragment();
			this.getFragmentManager().beginTransaction().replace(R.id.main_detail_fragment, fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Fills the detail container with the logo fragment, skipped when the activity is finishing.
	 */
	public void showLogoDetail() {
		if(!this.isFinishing()) {
			LogoDetailFragment fragment = new LogoDetailFragment();
			this.getFragmentManager().beginTransaction().replace(R.id.main_detail_fragment, fragment).commitAllowingStateLoss();
		}
	}
}
