// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.input;

import java.io.File;

/** A file opened for reading by one strategy: the file itself or its shadow copy. */
public interface IInputFile {

    /** The file to read the content from. */
    File getFile();
}
