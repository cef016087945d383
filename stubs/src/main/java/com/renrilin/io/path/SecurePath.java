// Stand-in for the vendor's path-selection library, written from its callers: a selection path in its secured (hashed) form, as sent to a destination for validation.
package com.renrilin.io.path;

public class SecurePath {

    private final String path;
    private final boolean selected;

    public SecurePath(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "SecurePath[" + path + (selected ? " selected" : " deselected") + "]";
    }
}
