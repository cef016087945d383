// Stand-in for the vendor's path library, written from its callers: the macOS start-up volume, shown by its volume name but standing for the root folder.
package com.renrilin.os.file;

import java.io.File;

public class MacRootRemotePath extends RemotePath {

    private static final long serialVersionUID = 1L;

    private final String volumeName;

    public MacRootRemotePath(String volumeName, File rootDir) {
        super(rootDir.getAbsolutePath(), true);
        this.volumeName = volumeName;
    }

    @Override
    public String getName() {
        return volumeName;
    }
}
