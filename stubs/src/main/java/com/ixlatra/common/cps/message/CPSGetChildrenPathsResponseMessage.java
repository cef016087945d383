// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cps.message;

import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The children of a path.
 */
public class CPSGetChildrenPathsResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private Path parent;
    private ArrayList<RemotePath> paths;

    public CPSGetChildrenPathsResponseMessage() {
    }

    public CPSGetChildrenPathsResponseMessage(Path parent, Collection<RemotePath> paths) {
        this.parent = parent;
        this.paths = new ArrayList<>(paths);
    }

    public Path getParent() {
        return parent;
    }

    public List<RemotePath> getPaths() {
        return paths;
    }

    @Override
    public String toString() {
        return super.toString() + "[parent=" + parent + ", paths=" + paths + "]";
    }
}
