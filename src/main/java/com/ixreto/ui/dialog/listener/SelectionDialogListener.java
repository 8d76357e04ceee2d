/*
 * Dismiss listener that a selection dialog also gives its list tag and selected item.
 */
package com.ixreto.ui.dialog.listener;

import android.content.DialogInterface;

public interface SelectionDialogListener extends DialogInterface.OnDismissListener {

	void setListTag(int listTag);
	void setSelectedItem(int selectedItem);
}
