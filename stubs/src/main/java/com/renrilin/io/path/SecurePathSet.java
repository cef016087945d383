// Stand-in for the vendor's path-selection library, written from its callers.
package com.renrilin.io.path;

import java.util.ArrayList;
import java.util.List;

public class SecurePathSet {

    private final List<SecurePath> paths = new ArrayList<>();

    public void addSecurePath(SecurePath securePath) {
        paths.add(securePath);
    }

    public List<SecurePath> getAllPaths() {
        return new ArrayList<>(paths);
    }

    @Override
    public String toString() {
        return "SecurePathSet" + paths;
    }
}
