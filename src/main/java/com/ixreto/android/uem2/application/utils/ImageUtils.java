package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Base64;
import android.view.WindowManager;

import com.ixreto.android.uem2.application.ui.GifDecoder;

public class ImageUtils
{
	// Find the largest inSampleSize value to downscale the image that is a power of 2 and keeps both the height and width larger than the requested height and width.
	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if(height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// While a half size of the image is still at least the requested dimensions, multiply the inSampleSize by 2.
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Rounds up, so the decoded height never exceeds reqHeight. For example, 1000 / 300 gives
	 * ceil(3.33) = 4, and the image decodes 250 high. The result need not be a power of 2.
	 */
	public static int calculateSampleSizeByHeight(BitmapFactory.Options options, int reqHeight)
	{
		int sampleSize = (int)Math.ceil((float)options.outHeight / (float)reqHeight);
		return sampleSize > 1 ? sampleSize : 1;
	}

	public static int dpToPixels(Context context, int dp)
	{
		int pixels = 0;
		if(context != null)
		{
			// Truncates toward zero: 10dp is 15px at density 1.5 and 13px at density 1.33. Returns
			// 0 for a null context.
			pixels = (int)(dp * context.getResources().getDisplayMetrics().density);
		}
		return pixels;
	}

	/**
	 * Returns 0 when context is null.
	 */
	public static int getScreenWidth(Context context)
	{
		int width = 0;
		if(context != null)
		{
			Point size = new Point();
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getSize(size);
			width = size.x;
		}
		return width;
	}

	/**
	 * Returns a frame from gifDecoder when it accepts the data with status 0; otherwise it returns
	 * a downsampled bitmap. Returns null for empty content, a non-positive requested size, or data
	 * neither path can decode.
	 */
	public static Bitmap decodeBase64Image(String content, int requestedWidth, int requestedHeight, GifDecoder gifDecoder)
	{
		if(content != null && content.length() > 0 && requestedHeight > 0 && requestedWidth > 0)
		{
			byte[]	imageData = Base64.decode(content.getBytes(), Base64.NO_WRAP);

			boolean gifDecodingFailed	= true;
			if(gifDecoder != null)
			{
				try
				{
					int status	= gifDecoder.setData(imageData);
					// any non-zero status falls back to plain bitmap decoding
					gifDecodingFailed	= status != 0;
				}
				catch(Throwable ignored)
				{
					// fall back to plain bitmap decoding
				}
			}

			if(gifDecodingFailed)
			{
				Bitmap decodedBitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();

				// The first pass reads only the dimensions without allocating pixels, so the
				// sample size can be computed before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

				options.inSampleSize		= ImageUtils.calculateSampleSize(options, requestedWidth, requestedHeight);
				options.inJustDecodeBounds	= false;

				Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
				decodedBitmap	= image;
				return decodedBitmap;
			}
			else
			{
				if(gifDecoder != null)
				{
					gifDecoder.nextFrame();
					Bitmap image = gifDecoder.getNextFrame();
					// If the decoder yields no frame, the method returns null without trying plain
					// bitmap decoding.
					if(image != null)
					{
						return image;
					}
				}
			}
		}
		return null;
	}
}
