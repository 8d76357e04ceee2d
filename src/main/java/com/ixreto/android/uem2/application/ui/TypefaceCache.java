/*
 * A process-wide cache that creates each asset typeface once and returns the same Typeface object
 * for later requests with the same asset path.
 */
package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typeface cache.
 */
public class TypefaceCache {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static TypefaceCache instance = new TypefaceCache();
    private HashMap<String, Typeface> typefaces = new HashMap<>();

    private TypefaceCache() {/* Empty */}

    /**
     * Return instance of TypefaceCache.
     *
     * @return TypefaceCache
     */
    public static TypefaceCache getInstance() {
        return instance;
    }

    /**
     * Load typeface from asset.
     *
     * @param context  {@link Context}.
     * @param typeface {@link String}.
     * @return Typeface.
     */
    public Typeface loadTypeface(Context context, String typeface) {
        // Keyed by the asset path; on a miss the font is created from the context's assets and
        // stored for later calls.
        Typeface result = typefaces.get(typeface);

        if (result == null) {
            result = Typeface.createFromAsset(context.getResources().getAssets(), typeface);
            typefaces.put(typeface, result);
        }

        return result;
    }
}
