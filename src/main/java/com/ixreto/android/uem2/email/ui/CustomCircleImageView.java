/*
 * Draws the image as usual, then paints everything outside the largest centred circle with one
 * colour and strokes a border just inside that circle. Both colours start transparent, so the view
 * looks like a plain image until a setter changes them.
 */
package com.ixreto.android.uem2.email.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Round avatar: the image is drawn inside a circle, the corners outside it are painted with the
 * outside colour and the circle gets a thin border.
 */
public class CustomCircleImageView extends AppCompatImageView {

    private final Paint outsidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outsidePath = new Path();

    public CustomCircleImageView(Context context) {
        this(context, null);
    }

    public CustomCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outsidePaint.setColor(Color.TRANSPARENT);
        outsidePaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is one dp wide in pixels, for example 3 px at density 3.0.
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setOutsideColor(int color) {
        outsidePaint.setColor(color);
        // Redraws the view so that onDraw picks up the new colour.
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side: a 200×100 view gives a radius of 50, centred at
        // (100, 50).
        float radius = Math.min(cx, cy);
        // The path is reused on every draw, so it is cleared first; otherwise shapes would pile up
        // from frame to frame.
        outsidePath.reset();
        // With even-odd filling, points inside both the rectangle and the circle count as outside
        // the path, so only the corners get painted.
        outsidePath.setFillType(Path.FillType.EVEN_ODD);
        outsidePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outsidePath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(outsidePath, outsidePaint);
        // The radius is reduced by half the stroke width so the whole stroke stays inside the
        // circle: with a 3 px stroke and a radius of 50, the stroke is centred at 48.5.
        canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2f, borderPaint);
    }
}
