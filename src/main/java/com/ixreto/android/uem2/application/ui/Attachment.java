package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.android.uem2.application.utils.FileIconResolver;
import com.ixreto.android.uem2.application.utils.ImageUtils;

import java.io.IOException;

/**
 * Class representing a widget for showing an email attachment as an icon.
 */
public class Attachment extends LinearLayout implements android.view.View.OnClickListener
{
	/**
	 * Null until setData is called.
	 */
	private AttachmentResponse attachData;

	/**
	 * Class constructor. Creates and initializes attachments widget.
	 * See android.view.ViewGroup.
	 */
	public Attachment(Context context)
	{
		super(context);

		// The whole widget is clickable; clicks on it only reach the requestLayout call in
		// onClick.
		super.setOnClickListener(this);

		// Inflating into this view must come before setupDeleteButton, which looks up the child by
		// id.
		View.inflate(context, R.layout.attachment, this);

		setupDeleteButton();
	}

	/**
	 * Initializes delete button and sets onClickLister.
	 */
	private void setupDeleteButton()
	{
		View imgv = findViewById(R.id.uem_attachment_delete);

		if (imgv != null)
		{
			// The delete button is drawn at 40% opacity.
			imgv.setAlpha(0.4f);
			imgv.setOnClickListener(this);
		}
	}

	/**
	 * Returns AttachmentResponse object currently initialized in the attachments widget.
	 * @return AttachmentResponse object currently initialized in the attachments widget
	 */
	public AttachmentResponse getAttachData()
	{
		return this.attachData;
	}

	/**
	 * Implementation of android.view.View.OnClickListener.
	 */
	@Override
	public void onClick(View v)
	{
		// Only ImageView sources remove this widget; the container's own clicks fall through.
		if ((v instanceof ImageView))
		{
			// If the user clicked on the delete button, remove the attachment container.
			((ViewGroup) this.getParent()).removeView((View)this);
		}

		v.requestLayout();
	}

	/**
	 * Sets attachment data.
	 * @param ad The attachment data to set
	 */
	public void setData(AttachmentResponse ad)
	{
		this.attachData = ad;

		TextView tv = findViewById(R.id.uem_attachment_text);
		tv.setText(this.attachData.getFileName());

		tv = (TextView)findViewById(R.id.uem_attachment_size);
		tv.setText(this.attachData.getStringSize());

		ImageView imgv = findViewById(R.id.uem_attachment_preview);
		// The preview must already hold a drawable from the layout; its intrinsic height sets the
		// target size for the thumbnail.
		int desiredHeight = imgv.getDrawable().getIntrinsicHeight();

		// If it is an image, let's try to set the data from file path.
		Bitmap bm = null;

		if (this.attachData.getFileName() != null)
		{
			if (this.attachData.getPath() != null)
			{
				String imagePath = this.attachData.getPath() + "/" + this.attachData.getFileName();

				// Determine scale factor of the bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the image bounds into options; no pixels are allocated.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(imagePath, options);

				options.inSampleSize = ImageUtils.calculateSampleSizeByHeight(options, desiredHeight);
				// Must be reset before the second pass, or it returns no bitmap again.
				options.inJustDecodeBounds = false;

				// Reload the bitmap using that scale factor.
				Bitmap decoded = BitmapFactory.decodeFile(imagePath, options);

				if (decoded != null)
				{
					try
					{
						// Reading EXIF can throw IOException; then bm stays null and the type icon
						// below is used.
						ExifInterface photoExif = new ExifInterface(imagePath);
						int orientation = photoExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

						int orientationDegrees = exifOrientationToDegrees(orientation);

						Matrix matrix = new Matrix();

						if (orientation != 0) // zero means no rotation
						{
							matrix.preRotate(orientationDegrees);
							// Creates a rotated, filtered copy; width and height swap for 90 and
							// 270 degrees.
							decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
						}


						imgv.setImageBitmap(decoded);
						bm = decoded;
					}
					catch (IOException e)
					{
						// If an exception occurs with the file we will just escape it and use the default image below.
					}
				}
			}

			// If the bitmap is null, we were not able to show the file, so just use the default image.
			if (bm == null)
			{
				// Content type wins over the file name extension when both are present.
				if (this.attachData.getContentType() != null)
				{
					imgv.setImageResource(FileIconResolver.iconForMimeType(this.attachData.getContentType()));
				}
				else
				{
					imgv.setImageResource(FileIconResolver.iconForFileName(this.attachData.getFileName()));
				}
			}
		}
	}

	/**
	 * Sets whether or not attachment can be deleted by the user.
	 * @param flag <code>true</code> if the attachment can be removed, <code>false</code> otherwise
	 */
	public void setRemovable(boolean flag)
	{
		View imgv = findViewById(R.id.uem_attachment_delete);

		if (imgv != null)
		{
			// GONE, not INVISIBLE, so the hidden button takes no space.
			imgv.setVisibility(flag == true ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}

	/**
	 * Only the three pure rotations map to degrees; every other EXIF value, flips included, yields
	 * 0.
	 */
	private static int exifOrientationToDegrees(int exifOrientation)
	{
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
			return 90;
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
			return 180;
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
			return 270;

		return 0;
	}
}
