package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Class for rendering the dropdown when autocompleting a contact to select.
 *
 */
public class ContactListView extends ListView
{
	/**
	 * Class constructor for a context.
	 * See android.widget.ListView.
	 */
	public ContactListView(Context context)
	{
		super(context);

		// Turn off scrolling optimization.
		if (this.isInEditMode() == false)
		{
			// Caches are turned off only at run time; the layout preview keeps the defaults.
			this.setScrollingCacheEnabled(false);
			this.setAnimationCacheEnabled(false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The bottom edge given to ListView is four times the one assigned.
		super.onLayout(changed, left, top, right, bottom * 4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int specWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = getMeasuredHeight();

		// An empty list stays at zero height; otherwise the height is four times the measurement
		// plus 2, e.g. 100 becomes 402. Width always takes the full spec size.
		if (measuredHeight == 0)
			this.setMeasuredDimension(specWidthSize, 0);
		else
			this.setMeasuredDimension(specWidthSize, measuredHeight * 4 + 2);
 	}

	/**
	 * Class constructor for a context and attributes.
	 * See android.widget.ListView.
	 */
	public ContactListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Turn off scrolling optimization.
		if (this.isInEditMode() == false)
		{
			this.setScrollingCacheEnabled(false);
			this.setAnimationCacheEnabled(false);
		}
	}

	/**
	 * Class constructor for a context, attributes, and default style.
	 * See android.widget.ListView.
	 */
	public ContactListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Turn off scrolling optimization.
		if (this.isInEditMode() == false)
		{
			this.setScrollingCacheEnabled(false);
			this.setAnimationCacheEnabled(false);
		}
	}

}
