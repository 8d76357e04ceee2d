package com.ixreto.android.uem2.application.ui;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.email.ui.RecipientWrappingGroupView;
import com.ixreto.msa.v3.application.presentation.extras.ContactAdapter;

import java.util.Collection;
import java.util.Iterator;

/**
 * A view for holding EditRecipient objects.
 */
public class EditRecipientGroup extends RecipientWrappingGroupView
{
	private EditRecipient  currentEditRecipient;

	private RecipientsTextChangedListener recipientsTextChangedListener;

	private Pair<LinearLayout, ListView> profileListPair;
	private Collection<Pair<LinearLayout, ListView>> profileListPairs;
	private SelectionListener listVisibilityListener;
	private ProfileItemClickListener itemClickListener = new ProfileItemClickListener();

	/**
	 * Listener for text changes of the recipients.
	 */
	public interface RecipientsTextChangedListener
	{
	}

	private class ProfileItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The picked contact fills the recipient being edited, then the list closes.
			ContactAdapter adapter = getFilteredProfileAdapter();
			MessageInfo contact = (adapter != null) ? adapter.findContact(adapter.getItem(position)) : null;
			if ((contact != null) && (currentEditRecipient != null))
			{
				currentEditRecipient.setRecipient(contact.getSender(), contact.getRecipient());
			}
			hideProfileList();
		}
	}

	protected EditRecipientGroup()
	{
		super(null, null);
	}

	/**
	 * Returns the row count of the given row info.
	 *
	 * @param row RowInfo
	 * @return The row count
	 */	
	@Override
	protected int getRowCount(WrappingViewGroup.RowInfo row)
	{
		// Row count comes straight from the row info.
		return row.rowCount;
	}

	/**
	 * Gets the text changes compose handler.
	 * @return The recipients text changed listener.
	 */
	public RecipientsTextChangedListener getRecipientsTextChangedListener()
	{
		return this.recipientsTextChangedListener;
	}

	/**
	 * Filters the list of EditRecipient objects.
	 * @param text The text to search for
	 */
	void filterProfiles(CharSequence text)
	{
		// Does nothing when the list has no ContactAdapter.
		Filterable filteredProfileAdapter = this.getFilteredProfileAdapter();

		if (filteredProfileAdapter != null)
		{
			filteredProfileAdapter.getFilter().filter(text);
		}
	}

	/**
	 * Gets the contact adapter of the profile list, if any.
	 * @return The filtered adapter
	 */
	private ContactAdapter getFilteredProfileAdapter()
	{
		ContactAdapter ret = null;

		// Null when the pair, its list, or a ContactAdapter adapter is missing.
		if ((profileListPair != null) && (profileListPair.second != null) && (profileListPair.second.getAdapter() instanceof ContactAdapter))
		{
			ret = (ContactAdapter)profileListPair.second.getAdapter();
		}

		return ret;
	}

	/**
	 * Finds a recipient based on the email address.
	 * @param email The email address to look for
	 * @return The found recipient
	 */
	MessageInfo findProfile(String email)
	{
		MessageInfo ret = null;

		ContactAdapter adapter = this.getFilteredProfileAdapter();

		if (adapter != null)
		{
			ret = adapter.findContact(email);
		}

		// Null when there is no adapter.
		return ret;
	}

	/**
	 * Hides the profile view.
	 */
	void hideProfileList()
	{
		if ((profileListPair != null) && (profileListPair.first != null) && (profileListPair.second != null))
		{
			profileListPair.first.setVisibility(View.GONE);
			profileListPair.second.setEnabled(false);
			profileListPair.second.setOnItemClickListener(null);

			// The filter is reset so the list starts unfiltered next time.
			this.filterProfiles("");

			if (this.listVisibilityListener != null)
			{
				this.listVisibilityListener.onSelectionChanged(profileListPair.first, false);
			}
		}
	}
	
	/**
	 * Removes the first other EditRecipient with the same email address as the current one.
	 */
	void removeDuplicateRecipients()
	{
		if (this.currentEditRecipient != null)
		{
			// Blank or null addresses never count as duplicates.
			String currentEmailAddress = this.currentEditRecipient.getEmailAddress();

			if ((currentEmailAddress != null) && (currentEmailAddress.length() > 0))
			{
				boolean removed = false;

				// The loop stops after one removal, so the index shift from removeView doesn't
				// matter.
				for (int i = 0; !removed && i < this.getChildCount(); i++)
				{
					View tv = this.getChildAt(i);

					// The current recipient is told apart by view id; a child sharing its id is
					// skipped.
					if ((tv instanceof EditRecipient) && (tv.getId() != this.currentEditRecipient.getId()))
					{
						String childEmailAddress = ((EditRecipient)tv).getEmailAddress();

						// Compared ignoring case; a child with a null address never matches.
						if (currentEmailAddress.equalsIgnoreCase(childEmailAddress) == true)
						{
							this.removeView(tv);
							removed = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the current EditRecipient object.
	 * @param recip The EditRecipient object to set
	 */
	void setCurrentEditRecipient(EditRecipient recip)
	{
		this.currentEditRecipient = recip;
	}

	/**
	 * Shows the profile view.
	 */
	public void showProfileList()
	{
		// A list already visible is left as it is.
		if ((profileListPair != null) && (profileListPair.first != null) && (profileListPair.first.getVisibility() != View.VISIBLE))
		{
			if (this.profileListPairs != null)
			{
				// Hide every other profile list first.
				Iterator<Pair<LinearLayout, ListView>> iter = this.profileListPairs.iterator();

				while (iter.hasNext())
				{
					Pair<LinearLayout, ListView> pair = iter.next();

					// Every pair in the collection must have both views set. This pair is hidden
					// here too, then shown again below.
					pair.first.setVisibility(View.GONE);
					pair.second.setOnItemClickListener(null);
					pair.second.setEnabled(false);
				}
			}

			if (profileListPair.second != null)
			{
				// Without an adapter the list stays hidden and disabled.
				if (profileListPair.second.getAdapter() != null)
				{
					profileListPair.second.setOnItemClickListener(this.itemClickListener);
					profileListPair.second.setEnabled(true);

					profileListPair.first.setVisibility(View.VISIBLE);
				}

				// The listener is told "shown" even when no adapter made it visible.
				if (this.listVisibilityListener != null)
				{
					this.listVisibilityListener.onSelectionChanged(profileListPair.first, true);
				}
			}
		}
	}
}
