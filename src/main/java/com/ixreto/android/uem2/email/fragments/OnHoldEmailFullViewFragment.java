/*
 * Shows a held email in full and lets the user release or reject it, optionally permitting or
 * blocking the sender's address or domain. Every path ends in submitManagedSenderRequest: overlay
 * buttons through ButtonClickListener, toolbar or options items, popup items through
 * onItemSelected, and a messageType argument read in onCreateView. That method submits a release
 * or reject task and locks the host's menus. ManagedSenderTaskCallback then unlocks them and, on
 * success, shows the prepared toast and refreshes or closes the host, or on failure restores the
 * navigation buttons. One-button policies from the "ALL" account settings decide whether an action
 * runs at once or a menu of scopes is shown first, and pendingTaskId ties a running task to the
 * view so it can be cancelled when the view is destroyed.
 */
package com.ixreto.android.uem2.email.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.api.onhold2.OnHoldBulkRejectTask;
import com.ixreto.api.onhold2.OnHoldBulkReleaseTask;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.auth.AuthManager;
import com.ixreto.email.list.BasePagedLoader;
import com.ixreto.email.listpresenter.OnHoldEmailListPresenter2;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.activities.OnHoldEmailDetailActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.DebouncedPopupMenu;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.ui.menu.MenuItemStyler;

import java.util.HashSet;
import java.util.Set;

public class OnHoldEmailFullViewFragment extends EmailFullViewFragment
		implements DebouncedPopupMenu.OnMenuItemClickListener
{
	/**
	 * Set in onCreateView from the same "isOnModerator" argument as isOnModerator.
	 */
	protected boolean onModeratorView;
	/**
	 * Id returned by TaskManager for the running release or reject task, or null when none runs.
	 * The callback clears it on finish, so onDestroyView only cancels a task that is still
	 * pending.
	 */
	private String pendingTaskId;
	/**
	 * Built with the success text before the task is submitted, and shown by the callback only
	 * when handleActionResult reports success.
	 */
	private Toast toast;
	/**
	 * When true, showRejectOptions and showReleaseOptions skip the policy check and act on the
	 * whole scope (EAll) at once.
	 */
	private boolean isOnModerator = false;
	/**
	 * Enabled state of navigationNextButton, saved just before the button is disabled for a task;
	 * on failure the callback re-enables the button only if this is true.
	 */
	private boolean rejectViewWasEnabled;
	/**
	 * Saved enabled state of navigationBackButton, restored the same way on a failed task.
	 */
	private boolean releaseViewWasEnabled;

	public OnHoldEmailFullViewFragment()
	{
		// Puts this class's listener into the inherited clickHandler field, so every option wired
		// in updateBlockOptions routes through ButtonClickListener.
		clickHandler = new ButtonClickListener();
	}

	/**
	 * Central path for all release and reject actions. scope picks all, sender address or sender
	 * domain, and isPermit picks release (true) or reject (false). Only the message on screen is
	 * acted on, passed as a one-element set of ids and a one-element set of sender addresses.
	 */
	private void submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope scope,boolean isPermit)
	{
		Activity activity = getActivity();

		// Does nothing once the fragment is detached or the host is closing, since the toast, the
		// task and the casts below all need a live activity.
		if(activity == null || activity.isFinishing() || !isAdded()) return;

		Set<String> messageIds = new HashSet<>();
		Set<String> senderAddresses = new HashSet<>();

		// Without message detail or a non-empty messageId both sets stay empty, and the return
		// below skips the request.
		if(messageDetail != null && messageId != null && !messageId.isEmpty())
		{
			messageIds.add(messageId);
			senderAddresses.add(messageDetail.getBestFromEmailAddressString());
		}

		if(messageIds.isEmpty() && senderAddresses.isEmpty()) return;

		ManagedSenderTaskCallback taskCallback = new ManagedSenderTaskCallback();

		BaseActivityTask<Void,Set<String>> task;

		if(isPermit)
		{
			// The sets hold at most one element here, so messageIds.size() is 1 and the singular
			// string is picked; the plural string would need two or more ids.
			toast = Toast.makeText(activity,getString(messageIds.size() > 1
					? R.string.uem_on_hold_released_plural
					: R.string.uem_on_hold_released),Toast.LENGTH_SHORT);

			task = new OnHoldBulkReleaseTask(activity,scope,messageIds,senderAddresses);
		}
		else
		{
			toast = Toast.makeText(activity,getString(messageIds.size() > 1
					? R.string.uem_on_hold_rejected_plural
					: R.string.uem_on_hold_rejected),Toast.LENGTH_SHORT);

			task = new OnHoldBulkRejectTask(activity,scope,messageIds,senderAddresses);
		}

		// The id is stored before the UI is locked so that onDestroyView can cancel this task if
		// the view goes away first.
		pendingTaskId = TaskManager.getInstance().submitTask(task,taskCallback);
		setLoadingVisible(true);
		// This static flag is read in onPrepareOptionsMenu on tablets, where it keeps the release
		// and block items unchanged while a task runs. The callback and onDestroyView clear it.
		OnHoldEmailListPresenter2.setBulkActionActive(true);

		// On a tablet the host must be MainActivity and on a phone OnHoldEmailDetailActivity,
		// because each branch casts the activity without a check.
		if(DeviceInfo.getInstance().isTablet())
		{
			MainActivity mainActivity = (MainActivity) activity;

			mainActivity.setOnHoldMenuEnabled(false);
			mainActivity.setOnHoldActionsEnabled(false);
			mainActivity.setFabVisible(false);
		}
		else
		{
			((OnHoldEmailDetailActivity) activity).updateMenuItems(false);

			// The navigation buttons are disabled during the task and their prior states saved, so
			// that a failed task can put them back.
			if(navigationNextButton != null)
			{
				rejectViewWasEnabled = navigationNextButton.isEnabled();
				navigationNextButton.setEnabled(false);
			}
			
			if(navigationBackButton != null)
			{
				releaseViewWasEnabled = navigationBackButton.isEnabled();
				navigationBackButton.setEnabled(false);
			}
		}
	}

	/**
	 * Runs when the fragment is opened with messageType "block". It reads the "on_hold_reject"
	 * policy from the account settings under key "ALL" and uses 0 when those settings are absent.
	 * For example, policy 3 rejects and blocks the sender domain straight away, while 0 makes the
	 * reject overlay visible.
	 */
	private void onBlockRequested()
	{
		if(rootView == null || messageDetail == null) return;

		AccountSettings accountSettings = AuthRegistry.getInstance()
				.getAccountSettings().get("ALL");

		int oneButtonActionPolicy = 0;
		if(accountSettings != null) oneButtonActionPolicy = accountSettings.getInt("on_hold_reject");

		// Policies 1-3 apply the action directly, anything else shows the options menu
		switch(oneButtonActionPolicy)
		{
			case 1:

				submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,false);
				break;

			case 2:

				submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,false);
				break;

			case 3:
				
				submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,false);
				break;

			default:
				
				View rejectMenu = rootView.findViewById(R.id.uem_email_details_on_hold_reject_menu);
				if(rejectMenu != null) rejectMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counterpart of onBlockRequested for messageType "release", using the "on_hold_release"
	 * policy and the release overlay. For example, policy 2 releases the message and permits the
	 * sender address with no menu.
	 */
	private void onReleaseRequested()
	{
		if(rootView == null || messageDetail == null) return;

		AccountSettings accountSettings = AuthRegistry.getInstance()
				.getAccountSettings().get("ALL");

		int oneButtonActionPolicy = 0;
		if(accountSettings != null) oneButtonActionPolicy = accountSettings.getInt("on_hold_release");

		switch(oneButtonActionPolicy)
		{
			case 1:
				
				submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,true);
				break;

			case 2:

				submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,true);
				break;

			case 3:
				
				submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,true);
				break;

			default:
				
				View releaseMenu = rootView.findViewById(R.id.uem_email_details_on_hold_release_menu);
				if(releaseMenu != null) releaseMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the reject overlay with GONE so it takes no layout space; a missing overlay view or
	 * rootView is ignored.
	 */
	private void hideRejectMenu()
	{
		if(rootView != null) 
		{
			View rejectMenu = rootView.findViewById(R.id.uem_email_details_on_hold_reject_menu);
			if(rejectMenu != null) rejectMenu.setVisibility(View.GONE);
		}
	}

	private void hideReleaseMenu()
	{
		if(rootView != null) 
		{
			View releaseMenu = rootView.findViewById(R.id.uem_email_details_on_hold_release_menu);
			if(releaseMenu != null) releaseMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles taps on the overlay options wired in updateBlockOptions. Each action hides its
	 * overlay before submitting, each cancel only hides it, and unknown ids fall through to the
	 * inherited navigation handling.
	 */
	protected class ButtonClickListener extends EmailFullViewFragment.NavigationClickHandler
	{
		@Override
		public void onClick(final View v)
		{
			// Ignores taps once the view has been torn down, since hiding an overlay needs
			// rootView.
			if(rootView == null) return;
			switch(v.getId())
			{
				case R.id.uem_on_hold_details_reject:

					hideRejectMenu();
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,false);
					break;

				case R.id.uem_on_hold_details_reject_block_email:

					hideRejectMenu();
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,false);
					break;

				case R.id.uem_on_hold_details_reject_block_domain:

					hideRejectMenu();
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,false);
					break;

				case R.id.uem_on_hold_details_reject_cancel:

					hideRejectMenu();
					break;

				case R.id.uem_on_hold_details_release:

					hideReleaseMenu();
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,true);
					break;

				case R.id.uem_on_hold_details_release_permit:

					hideReleaseMenu();
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,true);
					break;

				case R.id.uem_on_hold_details_release_permit_domain:

					hideReleaseMenu();
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,true);
					break;

				case R.id.uem_on_hold_details_release_cancel:

					hideReleaseMenu();
					break;

				default:

					super.onClick(v);
					break;
			}
		}
	}

	/**
	 * Shows the hold reason above the body before the inherited loading runs. When both the reason
	 * and the load-images override are visible they split the padding, with 4 between them and 8
	 * elsewhere. setPadding takes pixels, not dp.
	 */
	@Override
	protected void loadMessageBody()
	{
		if(messageDetail != null && rootView != null)
		{
			final TextView messageReasonView = rootView.findViewById(R.id.uem_email_details_on_hold_reason);
			final View loadImagesOverrideView = rootView.findViewById(R.id.uem_email_details_load_images_override);
			
			if(messageReasonView != null)
			{
				String messageReason = messageDetail.getReason();

				if (messageReason != null && messageReason.length() > 0)
				{
					messageReasonView.setText(messageReason);
					messageReasonView.setVisibility(View.VISIBLE);
					if(loadImagesOverrideView != null && loadImagesOverrideView.getVisibility() == View.VISIBLE)
					{
						loadImagesOverrideView.setPadding(8, 4, 8, 8);
						messageReasonView.setPadding(8, 8, 8 , 4);
					}
					else
					messageReasonView.setPadding(8,8,8,8);
					
				}
				else
				{
					// With no reason, a visible override gets the full 8 on every side again.
					messageReasonView.setVisibility(View.GONE);
					if(loadImagesOverrideView != null && loadImagesOverrideView.getVisibility() == View.VISIBLE)
					{
						loadImagesOverrideView.setPadding(8, 8, 8, 8);
					}
				}
				
			}
		}

		// The inherited body loading runs in every case, even when messageDetail or rootView is
		// null.
		super.loadMessageBody();

	}
	
	/**
	 * Returns false for any address.
	 */
	protected boolean isOwnAddress(String fromMail)
	{
		return false;
	}

	/**
	 * Wires and enables the reject and release overlay options. Settings come from the session
	 * account's lower-cased key, so a missing or empty key leaves settings null and disables every
	 * block and permit option. An address or domain option is enabled only when its Gateway
	 * feature is enabled and the sender address is non-empty; a disabled option also gets the
	 * disabled text colour. The plain reject, release and cancel options are always enabled when
	 * present.
	 */
	@Override
	protected void updateBlockOptions()
	{
		if(rootView != null)
		{
			String emailAddress = null;

			if (messageDetail != null) emailAddress = messageDetail.getBestFromEmailAddressString();

			Entity entity = AuthManager.getInstance().getSession().getAccount();
			AccountSettings settings = null;

			if(entity != null && entity.getKey() != null && entity.getKey().length() > 0)
			{
				// The session is cast to AuthRegistry, so this line needs the session to be one.
				settings = ((AuthRegistry) AuthManager.getInstance().getSession()).getAccountSettings().get(entity.getKey().toLowerCase());
			}

			View rejectMenu = rootView.findViewById(R.id.uem_email_details_on_hold_reject_menu);

			if(rejectMenu != null)
			{
				View rejectOption = rejectMenu.findViewById(R.id.uem_on_hold_details_reject);

				if(rejectOption != null)
				{
					rejectOption.setClickable(true);
					rejectOption.setOnClickListener(clickHandler);
					rejectOption.setEnabled(true);
				}

				Button blockEmailOption = rejectMenu.findViewById(R.id.uem_on_hold_details_reject_block_email);

				if(blockEmailOption != null)
				{
					boolean blockAddressEnabled = settings != null && settings.isEnabled("Gateway.Block.Address");

					if(blockAddressEnabled && emailAddress != null && emailAddress.length() > 0)
					{
						blockEmailOption.setTextColor(getResources().getColor(android.R.color.white));
						blockEmailOption.setClickable(true);
						blockEmailOption.setOnClickListener(clickHandler);
						blockEmailOption.setEnabled(true);
					}
					else
					{
						blockEmailOption.setTextColor(getResources().getColor(R.color.uem_email_full_view_overlay_menu_item_text_disable));
						blockEmailOption.setClickable(false);
						blockEmailOption.setEnabled(false);
					}
				}

				Button blockDomainOption = rejectMenu.findViewById(R.id.uem_on_hold_details_reject_block_domain);

				if(blockDomainOption != null)
				{
					boolean blockDomainEnabled = settings != null && settings.isEnabled("Gateway.Block.Domain");

					if(blockDomainEnabled && emailAddress != null && emailAddress.length() > 0)
					{
						blockDomainOption.setTextColor(getResources().getColor(android.R.color.white));
						blockDomainOption.setClickable(true);
						blockDomainOption.setOnClickListener(clickHandler);
						blockDomainOption.setEnabled(true);
					}
					else
					{
						blockDomainOption.setTextColor(getResources().getColor(R.color.uem_email_full_view_overlay_menu_item_text_disable));
						blockDomainOption.setClickable(false);
						blockDomainOption.setEnabled(false);
					}
				}

				View rejectCancelOption = rejectMenu.findViewById(R.id.uem_on_hold_details_reject_cancel);

				if(rejectCancelOption != null)
				{
					rejectCancelOption.setClickable(true);
					rejectCancelOption.setOnClickListener(clickHandler);
					rejectCancelOption.setEnabled(true);
				}
			}

			View releaseMenu = rootView.findViewById(R.id.uem_email_details_on_hold_release_menu);

			if(releaseMenu != null)
			{
				View releaseOption = releaseMenu.findViewById(R.id.uem_on_hold_details_release);

				if(releaseOption != null)
				{
					releaseOption.setClickable(true);
					releaseOption.setOnClickListener(clickHandler);
					releaseOption.setEnabled(true);
				}

				Button permitEmailOption = releaseMenu.findViewById(R.id.uem_on_hold_details_release_permit);

				if(permitEmailOption != null)
				{
					boolean permitEmailEnabled = settings != null && settings.isEnabled("Gateway.Permit.Address");

					if(permitEmailEnabled && emailAddress != null && emailAddress.length() > 0)
					{
						permitEmailOption.setTextColor(getResources().getColor(android.R.color.white));
						permitEmailOption.setClickable(true);
						permitEmailOption.setOnClickListener(clickHandler);
						permitEmailOption.setEnabled(true);
					}
					else
					{
						permitEmailOption.setTextColor(getResources().getColor(R.color.uem_email_full_view_overlay_menu_item_text_disable));
						permitEmailOption.setClickable(false);
						permitEmailOption.setEnabled(false);
					}
				}

				Button permitDomainOption = releaseMenu.findViewById(R.id.uem_on_hold_details_release_permit_domain);

				if(permitDomainOption != null)
				{
					boolean permitDomainEnabled = settings != null && settings.isEnabled("Gateway.Permit.Domain");

					if(permitDomainEnabled && emailAddress != null && emailAddress.length() > 0)
					{
						permitDomainOption.setTextColor(getResources().getColor(android.R.color.white));
						permitDomainOption.setClickable(true);
						permitDomainOption.setOnClickListener(clickHandler);
						permitDomainOption.setEnabled(true);
					}
					else
					{
						permitDomainOption.setTextColor(getResources().getColor(R.color.uem_email_full_view_overlay_menu_item_text_disable));
						permitDomainOption.setClickable(false);
						permitDomainOption.setEnabled(false);
					}
				}

				View releaseCancelOption = releaseMenu.findViewById(R.id.uem_on_hold_details_release_cancel);

				if(releaseCancelOption != null)
				{
					releaseCancelOption.setClickable(true);
					releaseCancelOption.setOnClickListener(clickHandler);
					releaseCancelOption.setEnabled(true);
				}
			}
		}
		
		// The inherited update runs after this one, also when rootView is null.
		super.updateBlockOptions();
	}

	/**
	 * Rejects the message on screen and blocks its sender address; popup item
	 * msa_id_on_hold_reject_2 also leads here.
	 */
	public void blockSenderEmail()
	{
		submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,false);
	}

	public void permitSenderEmail()
	{
		submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,true);
	}

	/**
	 * Receives selections from the popups built in showRejectOptions and showReleaseOptions,
	 * because the fragment is passed in as their listener. It returns false for any id not listed.
	 */
	@Override
	public boolean onItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.msa_id_email_details_more_block:
				reportSpam();
				break;
			case R.id.msa_id_email_details_more_report_phishing:
				reportPhishing();
				break;
			case R.id.msa_id_on_hold_reject_1:
				rejectAll();
				break;
			case R.id.msa_id_on_hold_reject_2:
				blockSenderEmail();
				break;
			case R.id.msa_id_on_hold_reject_3:
				// blockDomainConfirm is overridden below to submit at once, so this path asks for
				// no confirmation.
				blockDomainConfirm();
				break;
			case R.id.msa_id_on_hold_release_1:
				permitAll();
				break;
			case R.id.msa_id_on_hold_release_2:
				permitSenderEmail();
				break;
			case R.id.msa_id_on_hold_release_3:
				permitSenderDomain();
				break;

			default:
				return false;
		}

		return true;
	}

	public void permitSenderDomain()
	{
		submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,true);
	}

	public void rejectAll()
	{
		submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,false);
	}

	/**
	 * Overrides the inherited domain block to submit a reject with domain scope directly, without
	 * a confirmation step.
	 */
	@Override
	public void blockDomainConfirm()
	{
		submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,false);
	}


	public void permitAll()
	{
		submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,true);
	}
	
	/**
	 * Entry point for the toolbar reject action. A moderator view rejects the whole scope at once.
	 * Otherwise the "on_hold_reject" policy decides, and any value other than 1 to 3 shows a popup
	 * anchored to the reject toolbar item. The popup checks permissions with
	 * AuthRegistry.isAllowed rather than the per-account settings the overlay uses. Unlike
	 * showReleaseOptions, this method does not need rootView.
	 */
	public void showRejectOptions()
	{
		if(messageDetail == null) return;
		
		AuthRegistry authRegistry = AuthRegistry.getInstance();
		AccountSettings accountSettings = authRegistry.getAccountSettings().get("ALL");

		int oneButtonActionPolicyValue = 0;
		if(accountSettings != null)
		{
			oneButtonActionPolicyValue = accountSettings.getInt("on_hold_reject");
		}

		if(isOnModerator) submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,false);
		else
		{
			switch(oneButtonActionPolicyValue)
			{
				case 1:

					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,false);
					break;

				case 2:

					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,false);
					break;

				case 3:
					
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,false);
					break;

				default:

					Activity activity = getActivity();

					if(activity == null || activity.isFinishing() || !isAdded()) return;

					boolean blockEmailEnabled = authRegistry.isAllowed("Gateway.Block.Address");
					boolean blockDomainEnabled = authRegistry.isAllowed("Gateway.Block.Domain");

					// Without the toolbar view there is no anchor, so no popup appears and nothing
					// is submitted.
					View v = getActivity().findViewById(R.id.action_onHold_reject);

					if(v != null)
					{
						DebouncedPopupMenu popup = new DebouncedPopupMenu(activity,v,R.menu.onhold_reject_popup,OnHoldEmailFullViewFragment.this);
						popup.showMenu();
						// Titles and enabled states are set after showMenu. Item 1, a plain
						// reject, is always left enabled.
						popup.getMenu().findItem(R.id.msa_id_on_hold_reject_1).setTitle(activity.getResources().getString(R.string.uem_on_hold_reject));
						popup.getMenu().findItem(R.id.msa_id_on_hold_reject_2).setTitle(activity.getResources().getString(R.string.uem_on_hold_reject_block_email));
						popup.getMenu().findItem(R.id.msa_id_on_hold_reject_3).setTitle(activity.getResources().getString(R.string.uem_on_hold_reject_block_domain));
						popup.setItemEnabled(R.id.msa_id_on_hold_reject_2, blockEmailEnabled);
						popup.setItemEnabled(R.id.msa_id_on_hold_reject_3, blockDomainEnabled);

					}
			}
		}
	}
	
	/**
	 * Release counterpart of showRejectOptions. It uses the "on_hold_release" policy, the release
	 * toolbar item as anchor and the Gateway.Permit permissions, and it also returns early when
	 * rootView is null.
	 */
	public void showReleaseOptions()
	{
		if(rootView == null || messageDetail == null) return;

		AuthRegistry authRegistry = AuthRegistry.getInstance();
		AccountSettings accountSettings = authRegistry.getAccountSettings().get("ALL");

		int oneButtonActionPolicyValue = 0;
		if(accountSettings != null)
		{
			oneButtonActionPolicyValue = accountSettings.getInt("on_hold_release");
		}

		if(isOnModerator) submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,true);
		else
		{
			switch(oneButtonActionPolicyValue)
			{
				case 1:

					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EAll,true);
					break;

				case 2:

					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEmailAddress,true);
					break;

				case 3:
					
					submitManagedSenderRequest(JSONAddManagedSenderRequest.EManagementScope.EEMailDomain,true);
					break;

				default:

					Activity activity = getActivity();

					if(activity == null || activity.isFinishing() || !isAdded()) return;

					boolean permitEmailEnabled = authRegistry.isAllowed("Gateway.Permit.Address");
					boolean permitDomainEnabled = authRegistry.isAllowed("Gateway.Permit.Domain");

					View v = getActivity().findViewById(R.id.action_onHold_release);

					if(v != null)
					{
						DebouncedPopupMenu popup = new DebouncedPopupMenu(activity,v,R.menu.onhold_release_popup,OnHoldEmailFullViewFragment.this);
						popup.showMenu();
						popup.getMenu().findItem(R.id.msa_id_on_hold_release_1).setTitle(activity.getResources().getString(R.string.uem_on_hold_release));
						popup.getMenu().findItem(R.id.msa_id_on_hold_release_2).setTitle(activity.getResources().getString(R.string.uem_on_hold_release_permit_email));
						popup.getMenu().findItem(R.id.msa_id_on_hold_release_3).setTitle(activity.getResources().getString(R.string.uem_on_hold_release_permit_domain));
						popup.setItemEnabled(R.id.msa_id_on_hold_release_2, permitEmailEnabled);
						popup.setItemEnabled(R.id.msa_id_on_hold_release_3, permitDomainEnabled);

					}
			}
		}
	}

	/**
	 * Only tablets build a menu here. The secondary toolbar of MainActivity is cleared and
	 * refilled, because inflateMenu adds to the existing items and repeated calls would otherwise
	 * duplicate them. Its listener handles the same four actions as onOptionsItemSelected, and on
	 * phones nothing is inflated here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (DeviceInfo.getInstance().isTablet())
		{
			Toolbar toolbar = ((MainActivity) getActivity()).getSecondaryToolbar();

			if (toolbar != null)
			{
				if(toolbar.getMenu() != null)
				{
					toolbar.getMenu().clear();
				}

				toolbar.inflateMenu(R.menu.activity_onhold_emaildetail_toolbar);
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						switch (item.getItemId())
						{
							case R.id.action_onHold_reject:

								showRejectOptions();
								return true;

							case R.id.action_onHold_release:

								showReleaseOptions();
								return true;

							case R.id.action_options:

								showOptionsPopup();
								return true;
								
							case R.id.action_report_one_button:

								reportOneButton();
								return true;
						}

						return false;
					}
				});
			}
		}
	}

	/**
	 * Needs fragment arguments, since args is read without a null check. When "messageType" is
	 * "block" or "release" the matching action starts as soon as the view is made.
	 * updateBlockOptions runs first so that any overlay that action reveals is already wired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstance)
	{
		View view = super.onCreateView(inflater,container,savedInstance);
		Bundle args = getArguments();
		String messageType = args.getString("messageType",null);
		isOnModerator = args.getBoolean("isOnModerator");
		onModeratorView = args.getBoolean("isOnModerator");

		if(messageType != null)
		{
			updateBlockOptions();
			if ("block".equals(messageType))
			{
				onBlockRequested();
			}
			else if ("release".equals(messageType))
			{
				onReleaseRequested();
			}
		}

		bodyLoading = false;

		return view;
	}

	/**
	 * Cancels a task that is still pending and clears the bulk flag, because the callback clears
	 * that flag only when a task finishes. On tablets the MainActivity controls are re-enabled
	 * whether or not a task ran.
	 */
	@Override
	public void onDestroyView()
	{
		if (pendingTaskId != null && !pendingTaskId.isEmpty())
		{
			TaskManager.getInstance().cancelTask(pendingTaskId);
			OnHoldEmailListPresenter2.setBulkActionActive(false);
		}

		if(DeviceInfo.getInstance().isTablet())
		{
			FragmentActivity activity = getActivity();

			if(activity != null)
			{
				MainActivity mainActivity = (MainActivity) activity;

				mainActivity.setOnHoldMenuEnabled(true);
				mainActivity.setOnHoldActionsEnabled(true);
				mainActivity.setFabVisible(true);
			}
		}

		super.onDestroyView();
	}

	/**
	 * Phone path for the same actions the tablet toolbar listener handles; other ids go to the
	 * inherited handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_onHold_reject:

				showRejectOptions();
				return true;

			case R.id.action_onHold_release:

				showReleaseOptions();
				return true;

			case R.id.action_options:

				showOptionsPopup();
				return true;
				
			case R.id.action_report_one_button:

				reportOneButton();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Menu item positions are fixed: 0 release, 1 block, 2 report, 3 one-button report. On tablets
	 * the passed menu is swapped for the secondary toolbar menu. Release and block are enabled
	 * only with a non-empty messageId and the matching Gateway.OnHoldItems permission. On tablets
	 * those two items are left as they are while a bulk action or a list load runs.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		Activity activity = getActivity();

		if(activity == null || activity.isFinishing() || !isAdded()) return;
		
		if (DeviceInfo.getInstance().isTablet()) menu = ((MainActivity) activity).getSecondaryToolbar().getMenu();
		
		AuthRegistry authRegistry = AuthRegistry.getInstance();
		boolean isSafe = (messageId != null && messageId.length() > 0);

		if (!DeviceInfo.getInstance().isTablet())
		{
			MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(0), isSafe && authRegistry.isAllowed("Gateway.OnHoldItems.Release"));
			MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(1), isSafe && authRegistry.isAllowed("Gateway.OnHoldItems.Block"));
		}
		else
		{
			if(!OnHoldEmailListPresenter2.isBulkActionActive() && !BasePagedLoader.isLoading())
			{
				MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(0), isSafe && authRegistry.isAllowed("Gateway.OnHoldItems.Release"));
				MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(1), isSafe && authRegistry.isAllowed("Gateway.OnHoldItems.Block"));
			}
		}
		
		boolean isOnHoldMailReportAllowed = showReportAction;
		MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(2), isOnHoldMailReportAllowed);

		// With the one-button experience the report item is hidden and item 3 is shown instead,
		// enabled by the ManagedSenders block permission. Otherwise item 3's visibility is not
		// changed here.
		oneButtonExperience = authRegistry.isAllowed("Gateway.SpamPhishing.OneButtonExperience");

		if (oneButtonExperience)
		{
			MenuItemStyler.applyMenuItemVisibility(getResources(), menu.getItem(2), false);
			MenuItemStyler.applyMenuItemVisibility(getResources(), menu.getItem(3), true);
			boolean isOnReportMenuItemPolicy = authRegistry.isAllowed("Gateway.Block.ManagedSenders");
			MenuItemStyler.applyMenuItemState(getResources(), menu.getItem(3), isOnReportMenuItemPolicy);
		}
	}
	
	/**
	 * Receives the result of the task submitted by submitManagedSenderRequest, along with the
	 * affected message ids the task reports.
	 */
	private class ManagedSenderTaskCallback implements TaskCallback<Void,Set<String>>
	{
		@Override
		public void onTaskInProgress(Void progress)
		{
		}

		@Override
		public void onTaskFinished(int resultCode,Set<String> messageIds)
		{
			// Cleared first so that onDestroyView does not try to cancel a finished task.
			pendingTaskId = null;
			setLoadingVisible(false);
			Activity activity = getActivity();
			OnHoldEmailListPresenter2.setBulkActionActive(false);

			// Host controls are unlocked whatever the result, but only while the fragment is still
			// attached.
			if(activity != null && !activity.isFinishing() && isAdded())
			{
				if(DeviceInfo.getInstance().isTablet())
				{
					MainActivity mainActivity = (MainActivity) activity;

					mainActivity.setOnHoldMenuEnabled(true);
					mainActivity.setOnHoldActionsEnabled(true);
					mainActivity.setFabVisible(true);
				}
				else ((OnHoldEmailDetailActivity) activity).updateMenuItems(true);
			}

			// On success the toast is shown, then the tablet list is refreshed with the ids or the
			// phone detail activity closes with them. On failure only the navigation buttons saved
			// as enabled are turned back on; on success they stay disabled.
			if(handleActionResult(resultCode))
			{
				// The toast is shown before the attachment check below, so it appears even if the
				// fragment has been detached.
				if(toast != null) toast.show();
				if(activity == null || activity.isFinishing() || !isAdded()) return;

				if(activity instanceof MainActivity && DeviceInfo.getInstance().isTablet())
				{
					((MainActivity) activity).refreshOnHoldList(messageIds);
				}
				else if(activity instanceof OnHoldEmailDetailActivity) ((OnHoldEmailDetailActivity) activity).finishWithSelection(messageIds);
			}
			else
			{
				if(navigationNextButton != null && rejectViewWasEnabled)
					navigationNextButton.setEnabled(true);

				if(navigationBackButton != null && releaseViewWasEnabled)
					navigationBackButton.setEnabled(true);
			}
		}
	}
}
