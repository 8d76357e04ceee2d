package com.ixreto.presentation.managedsenders.search;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixreto.R;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.pinlock.view.listener.ManagedSenderPresenter;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.msa.v3.application.gui.view.account.ManagedSendersActivity;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;

import androidx.appcompat.view.ActionMode;

import java.util.List;

/**
 * This class process the Actions of the action bar on the Managed Senders
 */
public class ManagedSendersActionModeCallback implements ActionMode.Callback {

	private final ManagedSendersActivity mActivity;
	private final ManagedSenderPresenter mSender;

	/**
	 * Constructor that defines the activity
	 *
	 * @param activity that inflate these elements on the action bar
	 */
	public ManagedSendersActionModeCallback(final ManagedSendersActivity activity, final ManagedSenderPresenter sender) {
		mActivity = activity;
		mSender = sender;
	}

	// Updates icons, titles, visibility and enabled state of the menu items
	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		boolean enabled;

		// Get menu items
		MenuItem selectOption = menu.findItem(R.id.action_select);
		MenuItem trust = menu.findItem(R.id.action_trust);
		MenuItem move = menu.findItem(R.id.action_move);

		int selectionCount = mActivity.getAdapter() == null ? 0 : mActivity.getAdapter().getSelectedCount();

		// Select or deselect
		if (selectionCount >= mActivity.getAdapter().getItemCount()) {

			selectOption.setIcon(R.drawable.ic_action_deselect_all_white);
			selectOption.setTitle(mActivity.getString(R.string.uem_command_deselect_all));

		} else {

			selectOption.setIcon(R.drawable.ic_action_select_all_white);
			selectOption.setTitle(mActivity.getString(R.string.uem_command_select_all));
		}

		// Move and trust
		if (mSender != null && EManagedSenderType.EBLOCKED.equals(mSender.getCurrentType())) {
			// In blocked screen we only show permit
			move.setIcon(R.drawable.ic_toolbar_action_permit_white);
			move.setTitle(mActivity.getString(R.string.msa_permit));
			trust.setVisible(false);
		} else if (mSender != null &&
				EManagedSenderType.ETRUSTED.equals(mSender.getCurrentType())) {
			// In Trusted screen we only show remove
			move.setIcon(R.drawable.ic_cancel_white_24dp);
			move.setTitle(mActivity.getString(R.string.msa_remove));
			selectOption.setVisible(false);
			trust.setVisible(false);
		} else {
			// In Permitted screen we show block and trust
			move.setIcon(R.drawable.ic_toolbar_action_block_white);
			move.setTitle(mActivity.getString(R.string.msa_block));
			// Trust is shown on the Permitted screen only when the attachment trust permission is
			// held.
			trust.setVisible(AuthRegistry.getInstance().isAllowed("Gateway.AttachmentTrust"));
		}

		Resources resources = mActivity.getResources();
		// Select is enabled only when the list has items and the screen is not Trusted.
		enabled = mActivity.getAdapter().getItemCount() > 0 &&
				mSender != null && !EManagedSenderType.ETRUSTED.equals(mSender.getCurrentType());

		// Enable select
		MenuItemStyler.applyMenuItemState(resources, selectOption, enabled);

		// Enable or disable trust
		if (mSender != null) {
			// selectionCount == 1 is checked first, so get(0) only runs with exactly one selection
			// and isEmailSender is asked about that position.
			MenuItemStyler.applyMenuItemState(mActivity.getResources(), trust,
					selectionCount == 1 && mSender.isEmailSender(mActivity.getAdapter().getSelectedPositionList().get(0)));
		}

		// Move needs at least one selected item.
		enabled = selectionCount > 0;

		// Enable or disable move
		MenuItemStyler.applyMenuItemState(mActivity.getResources(), move, enabled);
		return true;
	}

	// Leaves selection mode when the action mode is closed
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActivity.exitSelectionMode();
	}

	// Handles a click on one of the action mode items
	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_select:
				// Pressing select with every item selected clears the selection; otherwise it
				// selects all.
				if (mActivity.getAdapter().getSelectedCount() == mActivity.getAdapter().getItemCount()) {
					mActivity.resetSelectionCount();
				} else {
					mActivity.selectAllItems();
				}
				break;
			case R.id.action_trust:
				List<Integer> element = mActivity.getAdapter().getSelectedPositionList();
				if (element != null && !element.isEmpty()) {
					// Trust acts only on the first selected position.
					mSender.trustSender(element.get(0));
				}
				break;
			case R.id.action_move:
				if (mSender != null) {
					// On Trusted, only the first selected position is removed; other screens pass
					// every selected position to trustSelected.
					if (mSender.getCurrentType().equals(EManagedSenderType.ETRUSTED)) {
						List<Integer> removeElement = mActivity.getAdapter().getSelectedPositionList();
						if (removeElement != null && !removeElement.isEmpty()) {
							mSender.removeTrusted(removeElement.get(0));
						}
					} else {
						mSender.trustSelected(mActivity.getAdapter().getSelectedPositions());
					}
				}
				break;
			default:
				result = false;
		}
		return result;
	}

	// Inflates the action mode menu
	@Override
	public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.actionmode_managedsenders_toolbar, menu);
		// Creating the action mode also puts the activity into selection mode.
		mActivity.enterSelectionMode();
		return true;
	}
}
