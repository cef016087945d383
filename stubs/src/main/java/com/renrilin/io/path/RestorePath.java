// Stand-in for the vendor's path-selection library, written from its callers: a path chosen for a restore.
package com.renrilin.io.path;

public class RestorePath extends Path {

    private static final long serialVersionUID = 1L;

    public RestorePath(String path, boolean directory) {
        super(path, directory);
    }
}
