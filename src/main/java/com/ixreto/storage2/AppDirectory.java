package com.ixreto.storage2;

import android.content.Context;

import java.io.File;

/**
 * File subtype used to type app storage paths. Both constructors behave exactly like the matching
 * File constructors.
 */
public class AppDirectory extends File {

    /**
     * Constructor
     *
     * @param child child pathname string
     */
    public AppDirectory(String child) {
        super(child);
    }

    /**
     * Constructor
     *
     * @param parent the parent pathname string
     * @param child  the child pathname string
     */
    public AppDirectory(AppDirectory parent, String child) {
        super(parent, child);
    }

    public static String getFilesDirPath(Context c) {
        return c.getFilesDir().getAbsolutePath();
    }

    public static boolean hasFilesDir(Context c) {
        // The null check comes first so getFilesDirPath is never called on a null directory.
        return (c.getFilesDir() != null) && (getFilesDirPath(c) != null) && (getFilesDirPath(c).length() > 0);
    }
}
