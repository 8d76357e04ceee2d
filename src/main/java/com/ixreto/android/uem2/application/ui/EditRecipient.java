package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixreto.R;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.application.utils.EmailValidator;
import com.ixreto.android.uem2.email.ui.RecipientEditHelper;

/**
 * Class used for every line of recipients shown in the create email screen.  Represents a single recipient.
 */
public class EditRecipient extends LinearLayout
        implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener
{
	private String  displayName;
	private String  emailAddress;
	private boolean valid;

	private RecipientEditHelper pendingHelper;

	private boolean          lookupPending;
	private ImageView        addressDeleteView;
	private EditText         addressView;
	private EditRecipientGroup  recipientGroup;

	private String getDisplayString()
	{
		// An empty display name counts as missing; falls back to the email, then to "".
		String ret = this.getDisplayName();

		if ((ret == null) || (ret.length() <= 0))
		{
			ret = this.getEmailAddress();

			if (ret == null)
				ret = "";
		}
		
		return ret;
	}

	/**
	 * Returns whether this recipient has a valid email address for sending or not.
	 * @return <code>true</code> if this recipient has a valid email address, <code>false</code> otherwise
	 */
	public boolean isValid()
	{
		return this.valid;
	}

	/**
	 * Returns the deletion image view for this edit recipient
	 * @return The image view object of deletion image
	 */
	ImageView getAddressDeleteView()
	{
		return this.addressDeleteView;
	}

	/**
	 * Return the address view (edit text) for this edit recipient.
	 * @return The edit text object of the given recipient
	 */
	EditText getAddressView()
	{
		return this.addressView;
	}

	/**
	 * Returns the display name for this recipient.
	 * @return The display name of this recipient
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}

	/**
	 * Returns the email address for this recipient.
	 * @return The email address of this recipient
	 */
	public String getEmailAddress()
	{
		return this.emailAddress;
	}

	/**
	 * Returns the recipient group for this edit recipient.
	 * @return The recipient group object of this edit recipient
	 */
	EditRecipientGroup getRecipientGroup()
	{
		return this.recipientGroup;
	}

	/**
	 * This is an implementation of the android.view.View.OnClickListener interface for the deletion text view.
	 * @param view The clicked view
	 */
	@Override
	public void onClick(View view)
	{
		if (view == this.addressDeleteView)
		{
			if (this.addressView != null)
				this.addressView.setText("");

			// Posted so focus moves after this click finishes; the focus loss then runs
			// onFocusChange with empty text.
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (recipientGroup != null)
						recipientGroup.requestFocus();
				}
			});
		}
	}

	/**
	 * This is a partial implementation of the android.view.View.OnFocusChangeListener interface so that the Edit Text view can hide the 'x' image
	 * view when the view is out-of-focus and shows it when in-focus.
	 * @param view The view whose focus changed
	 * @param gained Whether the view gained focus
	 */
	@Override
	public void onFocusChange(View view, boolean gained)
	{
		// Views not yet wired to a group are left alone.
		if ((this.recipientGroup == null) || (this.addressView == null) || (this.addressDeleteView == null))
			return;

		CharSequence ev = this.addressView.getText();

		if (gained == true)
		{
			if ((this.emailAddress != null) && (this.emailAddress.length() > 0))
			{
				// While it has focus, this edit text should show any email address we have (blank if none) instead of a display name.
				ev = this.emailAddress;
				this.addressView.setText(ev);
			}

			this.recipientGroup.setCurrentEditRecipient(this);
			// Text edited while focused is resolved when focus is lost.
			this.lookupPending = true;
			this.recipientGroup.showProfileList();
			// Filters the suggestions by whatever text is now shown, possibly empty.
			this.recipientGroup.filterProfiles(ev);

			this.addressView.setLongClickable(true);

			if ((ev != null) && (ev.length() > 0))
			{
				this.addressDeleteView.setVisibility(View.VISIBLE);
				// Right padding drops to 0 while the delete icon shows; it is restored on focus
				// loss.
				this.addressView.setPadding(this.addressView.getPaddingLeft(), this.addressView.getPaddingTop(), 0, this.addressView.getPaddingBottom());
				// Selecting all lets typing replace the current value.
				this.addressView.selectAll();
			}

			// The valid or invalid border appears only while unfocused.
			this.setBackgroundResource(android.R.color.transparent);

			if (this.pendingHelper != null)
			{
				throw null;
			}

			InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null)
			{
				imm.showSoftInput(this.addressView, 1);
			}
		}
		else
		{
			this.recipientGroup.hideProfileList();

			this.addressView.setLongClickable(false);

			if ((ev != null) && (ev.length() > 0))
			{
				String newEmailAddress = ev.toString();

				// Only a pending lookup is resolved here; otherwise the text is kept as typed.
				if (this.lookupPending == true)
				{
					// Compared ignoring case; a match keeps the current address.
					if (newEmailAddress.equalsIgnoreCase(this.emailAddress) == true)
					{
						// The user tapped the current value, so restore the display version.
						if ((this.displayName != null) && (this.displayName.length() > 0))
						{
							this.addressView.setText(this.displayName);
						}
					}
					else
					{
						// A user found profile overrides what a lookup set.
						MessageInfo profile = this.recipientGroup.findProfile(newEmailAddress);

						// A profile found in the contact list supplies the name; otherwise the
						// name is cleared.
						this.setRecipient(newEmailAddress, (profile != null) ? profile.getRecipient() : null);
					}
				}
			
				this.addressDeleteView.setVisibility(View.GONE);
				// Right padding is taken from the delete icon's padding.
				this.addressView.setPadding(this.addressView.getPaddingLeft(), this.addressView.getPaddingTop(), this.addressDeleteView.getPaddingRight(), this.addressView.getPaddingBottom());

				if (this.isValid() == true)
				{
					this.setBackgroundResource(R.drawable.uem_composer_valid_border);

					// Duplicates are pruned only once this address is valid.
					this.recipientGroup.removeDuplicateRecipients();
				}
				else
				{
					this.setBackgroundResource(R.drawable.uem_composer_invalid_border);
				}
			}
			else
			{
				// The recipient is empty, so delete the whole thing.
				this.recipientGroup.removeView(this);
				this.recipientGroup.setCurrentEditRecipient(null);
			}
		}
	}

	/**
	 * This is an implementation of the android.view.View.OnKeyListener interface for the recipients in the create email screen.
	 * When the Enter key is released, focus is handed back to the parent recipient group.
	 *
	 * @param view The view representing the edit recipient's text view
	 * @param keyCode The the eventCode of the button pressed by the user
	 * @param event The key event for the button pressed by the user
	 * @return <code>true</code> if the key event was consumed, <code>false</code> otherwise
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		boolean ret = false;
		
		// When Enter is released, move focus to the recipient group.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
		{
			// Posted so focus changes after key handling, letting the focus loss validate this
			// recipient.
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (recipientGroup != null)
						recipientGroup.requestFocus();
				}
			});
			
			ret = true;
		}

		return ret;
	}

	/**
	 * Sets this edit recipient with the appropriate email address and display name shown in the email composer screen.
	 *
	 * @param email The email address of this edit recipient
	 * @param name The current display name that is shown to the user
	 */
	public void setRecipient(String email, String name)
	{
		this.emailAddress = email;
		this.displayName = name;
		// Validity is recomputed on every set, so it always matches the stored address.
		this.valid = EmailValidator.isValidEmail(email);

		if (this.addressView != null)
		{
			this.addressView.setText(this.getDisplayString());
		}

		// Any explicit set ends a pending lookup.
		this.lookupPending = false;
	}

	protected EditRecipient()
	{
		super(null);
	}
}
