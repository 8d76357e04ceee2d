package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixreto.R;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

/**
 * Class for handling meta data expansion using a scroll view in the email preview/details screen.
 * Extension of ScrollView.
 */
public class EmailPreviewScrollView extends ScrollView
{
	private final String tag = LogManager.stripPackage(EmailPreviewScrollView.class.getName());
	private Logger logger = LogManager.getLogger();
	private int lastScrollY = 0;

	/**
	 * Class constructor. Initializes <code>lastScrollY</code> to 0.
	 * See android.widget.ScrollView.
	 * @param context The context to use
	 */
	public EmailPreviewScrollView(Context context)
	{
		super(context);

		this.lastScrollY = 0;
	}

	/**
	 * Class constructor with context and attrs.
	 * See android.widget.ScrollView.
	 * Initializes <code>lastScrollY</code> to 0.
	 * @param context The context to use
	 * @param attrs The view attributes
	 */
	public EmailPreviewScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.lastScrollY = 0;
	}

	/**
	 * Class constructor with context, attrs, and defStyle.
	 * See android.widget.ScrollView.
	 * Initializes <code>lastScrollY</code> to 0.
	 * @param context The context to use
	 * @param attrs The view attributes
	 * @param defStyle The default style
	 */
	public EmailPreviewScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.lastScrollY = 0;
	}

	/**
	 * {@inheritDoc}.
	 *
	 * Also moves the navigation layout's bottom margin along with the scroll, sliding it out of view when scrolling down.
	 */
	@Override
	protected int computeVerticalScrollOffset()
	{
		// Negative offsets are clamped to 0 before being returned.
		int ret = Math.max(0, super.computeVerticalScrollOffset());

		// The root view must contain this layout with LinearLayout params, or this call fails.
		View navigationLayout = this.getRootView().findViewById(R.id.uem_email_details_navigation_layout);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)navigationLayout.getLayoutParams();

		int newYPosition = this.getScrollY();
		int yDiff = 0;

		// Both branches set yDiff and lastScrollY the same way; positive yDiff means scrolling
		// down.
		if (this.lastScrollY > newYPosition)
		{
			// In this case we scrolled up so make the yDiff negative.
			yDiff = newYPosition - this.lastScrollY;
			this.lastScrollY = this.getScrollY();
		}
		else
		{
			// This will happen if we scrolled down or did not move.
			yDiff = newYPosition - this.lastScrollY;
			this.lastScrollY = newYPosition;
		}

		// Scrolling down pushes the bar below the edge, e.g. margin 0 and scrolling 0 to 30 gives
		// -30.
		int newMargin = params.bottomMargin - yDiff;

		// Clamped to the bar's height: with height 120, a 200 px scroll stops at -120.
		if (newMargin < (navigationLayout.getHeight() * -1))
		{
			newMargin = navigationLayout.getHeight() * -1;
		}

		// Scrolling up never lifts the bar past its resting place.
		if (newMargin > 0)
			newMargin = 0;

		params.setMargins(0, 0, 0, newMargin);
		navigationLayout.setLayoutParams(params);
		navigationLayout.invalidate();
		
		return ret;		
	}
}
