package com.ixreto.storage2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * FileOutputStream typed for app storage. The constructors add no behaviour of their own.
 */
public class AppFileOutputStream extends FileOutputStream {

    /**
     * Constructor
     *
     * @param name   the name of the file to open.
     * @param append if <code>true</code>, then bytes will be written to the end of the file rather than the beginning.
     * @throws FileNotFoundException if the file is a directory rather than a regular file, cannot be created,
     *                               or for some other reason cannot be opened for writing.
     */
    public AppFileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
    }

    /**
     * Constructor
     *
     * @param file the file to be opened for writing.
     * @throws FileNotFoundException if the file is a directory rather than a regular file, cannot be created,
     *                               or for some other reason cannot be opened for writing.
     */
    public AppFileOutputStream(AppDirectory file) throws FileNotFoundException {
        super(file);
    }

}
