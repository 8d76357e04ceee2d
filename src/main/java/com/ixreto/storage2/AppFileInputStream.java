package com.ixreto.storage2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * FileInputStream typed for app storage. Both constructors pass straight to the superclass, so
 * every open failure surfaces as FileNotFoundException.
 */
public class AppFileInputStream extends FileInputStream {

    /**
     * Constructor
     *
     * @param name the name of the file to open.
     * @throws FileNotFoundException if the file does not exist, is a directory rather than a regular file,
     *                               or for some other reason cannot be opened for reading.
     */
    public AppFileInputStream(String name) throws FileNotFoundException {
        super(name);
    }

    /**
     * Constructor
     *
     * @param file the file to be opened for reading.
     * @throws FileNotFoundException if the file does not exist, is a directory rather than a regular file,
     *                               or for some other reason cannot be opened for reading.
     */
    public AppFileInputStream(AppDirectory file) throws FileNotFoundException {
        super(file);
    }

}
