/*
 * Helpers for views that decode a Base64 image string into a Bitmap and test whether a screen
 * point falls inside a view.
 */
package com.ixreto.view.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.util.Base64
import android.view.View

object ViewUtils {
    /**
     * Decode base64 bytes into bitmap.
     *
     * @param aBase64String Base 64 encoded image data.
     * @return Bitmap built from given string.
     */
    fun decodeBitmap(aBase64String: String): Bitmap {
        val bytes: ByteArray = Base64.decode(aBase64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun isPointInView(viewToClose: View, point: Point): Boolean {
        val drawingRect = Rect()
        viewToClose.getDrawingRect(drawingRect)
        val layoutLocations = IntArray(2)
        viewToClose.getLocationOnScreen(layoutLocations)
        // The drawing rect is in view-local coordinates, so it is shifted by the view's screen
        // position; a 50 by 50 view at (100, 200) covers (100, 200, 150, 250) and contains point
        // (120, 220).
        drawingRect.offset(layoutLocations[0], layoutLocations[1])
        return drawingRect.contains(point.x, point.y)
    }

}
