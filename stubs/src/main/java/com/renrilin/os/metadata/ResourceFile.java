// Stand-in for the vendor's native metadata library, written from its callers: a resource fork or named stream of a file, addressed like a file of its own.
package com.renrilin.os.metadata;

import java.io.File;

public class ResourceFile extends File {

    private static final long serialVersionUID = 1L;

    private final File actualFile;

    public ResourceFile(File actualFile, String resourcePath) {
        super(resourcePath);
        this.actualFile = actualFile;
    }

    /**
     * The file the resource belongs to.
     */
    public File getActualFile() {
        return actualFile;
    }
}
