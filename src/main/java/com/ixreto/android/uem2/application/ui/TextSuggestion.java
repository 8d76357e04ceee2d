package com.ixreto.android.uem2.application.ui;

import android.view.View;
import android.widget.TextView;

/**
 * A simple text suggestion, shown as a section title.
 */
public class TextSuggestion implements SuggestionItem {
	private String text;
	
	/**
	 * Creates an instance of TextSuggestion.
	 * @param text the text content
	 */
	public TextSuggestion(String text) {
		this.text = text;
	}
	
	/**
	 * Expects the view's tag to hold the ViewHolder set by SuggestionAdapter; the decoder is not
	 * used.
	 */
	@Override
	public void bind(View view, GifDecoder decoder) {
		SuggestionAdapter.ViewHolder holder = (SuggestionAdapter.ViewHolder) view.getTag();
		// A layout without a title view leaves nothing to bind.
		if (holder.title != null) {
			holder.title.setText(text);
		}
	}
}
