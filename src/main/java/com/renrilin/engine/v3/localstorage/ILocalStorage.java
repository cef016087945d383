/*
 * Lifecycle of a local store: open can fail with lock or I/O exceptions, close declares none, and
 * dump takes a File and a DumpLevel.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.io.FileLockException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface ILocalStorage {

    public void open() throws FileNotFoundException, FileLockException, IOException;

    public void close();

    public void dump(File toFile, Archive42File.DumpLevel level) throws IOException;
}
