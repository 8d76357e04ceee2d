package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.ixreto.R;
import com.ixreto.android.uem2.application.utils.ImageUtils;

/**
 * Class representing a content view for the email attachments show in the email meta data section in the email details.
 */
public class AttachmentView extends HeuveticRomanTextView implements View.OnClickListener
{
	/**
	 * Listener for click action of the attachment.
	 */
	public interface OnAttachmentClickListener
	{
		/**
		 * Action when the user clicks the attachment.
		 * @param fileName The file name of the attachment
		 */
		public void onAttachmentClick(String fileName);
	}

	private final OnAttachmentClickListener listener;
	private final String fileName;
	private final String displayName;
	private final long sizeBytes;

	/**
	 * Class constructor specifying an attachment.
	 * @param context The context to use for this view
	 * @param fn The file name of the attachment to show in this view
	 * @param dn The display name of the attachment to show in this view
	 * @param sz The size, in bytes, of the attachment to show in this view
	 * @param listener The listener for click actions on this attachment view
	 */
	public AttachmentView(Context context, String fn, String dn, long sz, OnAttachmentClickListener listener)
	{
		super(context);

		this.fileName = fn;
		this.displayName = dn;
		this.sizeBytes = sz;
		this.listener = listener;

		// Attachment views have an arbitrary ID, so let the group generate one for it.
		this.setId(WrappingViewGroup.generateViewId());
		this.setBackgroundResource(R.drawable.email_details_v2_attach_border);
		this.setTextColor(Color.BLACK);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		this.setPadding(ImageUtils.dpToPixels(context, 3), ImageUtils.dpToPixels(context, 3), ImageUtils.dpToPixels(context, 3), ImageUtils.dpToPixels(context, 2));
		// Label reads "name (size)", for example "report.pdf (1.5 KBytes)".
		this.setText(this.displayName + " (" + formatSize() + ")");
		this.setSingleLine();
		// Middle truncation keeps both the start of the name and the size suffix visible.
		this.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		this.setClickable(true);
		this.setOnClickListener(this);
		this.setEnabled(true);
	}

	/**
	 * Returns the file size of this view in human-readable units.
	 * @return The formatted size
	 */
	private String formatSize()
	{
		String ret;

		// Below 1 KB the raw count is shown, e.g. 512 gives "512 bytes"; negative values also land
		// here.
		if (this.sizeBytes < 1024)
		{
			ret = this.sizeBytes + " bytes";
		}
		else
		{
			// Power of 1024 that fits, e.g. 1536 gives log ratio of about 1.06, so exp 1 and "1.5
			// KBytes". Long's maximum gives 6, the last letter.
			int exp = (int) (Math.log(this.sizeBytes) / Math.log(1024));

			String pre = ("" + "KMGTPE".charAt(exp - 1));

			// Uses the default locale, so the decimal separator may be a comma.
			ret = String.format("%.1f %sBytes", this.sizeBytes / Math.pow(1024, exp), pre);
		}
		
		return ret;
	}

	/**
	 * Implements the android.view.View.OnClickListener interface for the clicked action.
	 * @param v The clicked view
	 */
	@Override
	public void onClick(View v)
	{
		if (this.listener != null)
		{
			// Passes the file name, not the display name; without a listener the click does
			// nothing.
			this.listener.onAttachmentClick(this.fileName);
		}
	}
}
