package com.renrilin.scan;

import com.renrilin.engine.v3.fileactivity.scan.FileScanningVisitor;

import java.io.IOException;
import java.nio.file.FileVisitor;
import java.nio.file.Path;

/**
 * Roots are added first; walkFileTree then visits each of them with the same visitor.
 */
public interface IFileWalker {
    void addPath(Path p);
    
    void walkFileTree(FileScanningVisitor visitor) throws IOException;
    
    /**
     * An extension of the FileVisitor object that counts the number of bytes and files that it walks through.
     * Implementations of this interface will vary on how reliable its numbers are, since the goal is to gather
     * stats before completely walking the file tree.
     */
    public interface ICountingVisitor<T> extends FileVisitor<T> {
        /**
         * These counts may be partial or estimated, since they can be read before the walk has
         * finished.
         */
        long getNumFilesScanned();
        long getNumDirsWalked();
        long getNumBytesScanned();
    }
}
