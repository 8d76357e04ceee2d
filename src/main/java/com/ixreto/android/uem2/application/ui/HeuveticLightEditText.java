/*
 * Text-entry field built on MEditText that switches to the Roboto-Light font file. Each of its
 * three constructors lets the superclass finish setting up and then calls applyTypeface, so every
 * construction path ends with the same font.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ixreto.msa.gui.custom.MEditText;

public class HeuveticLightEditText extends MEditText {

    public HeuveticLightEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context);
    }

    public HeuveticLightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public HeuveticLightEditText(Context context) {
        super(context);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        // Font loading is skipped when isInEditMode is true, so the layout editor preview draws
        // the field with the default typeface.
        if (!isInEditMode()) {
            Typeface typeface = TypefaceCache.getInstance().loadTypeface(context, "Roboto-Light.ttf");
            setTypeface(typeface);
        }
    }

}
