package com.ixreto.android.uem2.application.ui;

import android.view.View;

/**
 * Common interface for suggestion items.
 */
public interface SuggestionItem {
	/**
	 * Binds this item with the given view.
	 * @param view the view that should be bound to the item
	 * @param decoder the decoder, may be <code>null</code>
	 */
	void bind(View view, GifDecoder decoder);
}
