/*
 * IOException that records the path being scanned when a scan stopped; because it is an
 * IOException, it can be thrown from FileVisitor methods and walkFileTree.
 */
package com.renrilin.scan;

import java.io.IOException;

public class ScanInterruptedException extends IOException {
    private final String currentPath;
    
    private static final long serialVersionUID = -2706619433621581952L;

    public ScanInterruptedException(String currentPath) {
        this.currentPath = currentPath;
    }
    
    public String getCurrentPath() {
        return currentPath;
    }
}
