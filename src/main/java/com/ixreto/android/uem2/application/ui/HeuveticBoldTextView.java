package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ixreto.msa.gui.custom.MTextView;

/**
 * Text view that uses the Roboto-Bold.ttf font.
 */
public class HeuveticBoldTextView extends MTextView
{
	private void applyBoldFont(Context context)
	{
		String fontAssetName = "Roboto-Bold.ttf";

		// Skipped in the layout preview; otherwise loaded by asset name through the shared
		// TypefaceCache.
		if(this.isInEditMode() == false)
		{Typeface newTypeface = TypefaceCache.getInstance().loadTypeface(context, fontAssetName);
			this.setTypeface(newTypeface);
		}
	}
	
	/**
	 * Class constructor for a context and attributes.
	 * See android.widget.TextView.
	 */
	public HeuveticBoldTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Runs after super, so it overrides any typeface set by XML attributes or style.
		this.applyBoldFont(context);
	}

	/**
	 * Class constructor for a context, attributes, and default style.
	 * See android.widget.TextView.
	 */
	public HeuveticBoldTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.applyBoldFont(context);
	}

	public HeuveticBoldTextView(Context context)
	{
		super(context);
		this.applyBoldFont(context);
	}
}
