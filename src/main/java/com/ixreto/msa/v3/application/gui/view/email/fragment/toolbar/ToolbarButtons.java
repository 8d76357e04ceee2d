/*
 * Sets up one ImageButton of an email toolbar. configure either shows the button with a tint and a
 * click listener that reports the button id, its String tag and a list position to an
 * ActionCallback, or hides it when it is inactive or has no callback. In both cases it attaches a
 * long-press listener that shows the button's label as a toast. The listeners are static nested
 * classes that hold only the context, callback and ints they need.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment.toolbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

import com.ixreto.R;
import com.ixreto.msa.v3.application.presentation.views.custom.ToastUtils;

public class ToolbarButtons {

	private static class ToolbarLongClickListener implements View.OnLongClickListener {
		private Context context;
		private int labelResId;

		ToolbarLongClickListener(Context context, int labelResId) {
			this.context = context;
			this.labelResId = labelResId;
		}

		@Override
		public boolean onLongClick(View view) {
			Context context = this.context;
			if(context != null)
				ToastUtils.showToast(context, context.getResources().getString(labelResId), false);
			// Returns true even when no toast is shown, so the long press is consumed and no click
			// follows it.
			return true;
		}

	}

	private static class ToolbarClickListener implements View.OnClickListener {
		private ActionCallback callback;
		private int position;

		ToolbarClickListener(ActionCallback callback, int position) {
			this.callback = callback;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			ActionCallback callback = this.callback;
			if(callback != null)
				callback.onAction(view.getId(), (String)view.getTag(), position);

		}
	}

	public interface ActionCallback {
		void onAction(int actionId, String MessageUidLocalId, int position);
	}

	public static void configure(Context context, ImageButton button, boolean active, ActionCallback callback, int position, int labelResId) {
		if(button == null || context == null)
			return;

		// Every configured button is enabled here, including a button that was disabled earlier.
		button.setEnabled(true);

		if(active && callback != null) {
			button.setVisibility(View.VISIBLE);
			button.setColorFilter(context.getResources().getColor(R.color.toolbar_item_def), PorterDuff.Mode.SRC_ATOP);
			button.setOnClickListener(new ToolbarClickListener(callback, position));
		} else {
			// A hidden button also loses its click listener, so only a later configure call makes
			// it clickable again.
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		}

		// The label toast is attached even to hidden buttons, and each call replaces the previous
		// listener.
		button.setOnLongClickListener(new ToolbarLongClickListener(context, labelResId));
	}
}
