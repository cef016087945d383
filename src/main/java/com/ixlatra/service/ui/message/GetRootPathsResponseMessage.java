/*
 * Response listing root paths, kept in a final list that each constructor creates and that
 * fromObject appends to.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetRootPathsResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 8015011277207836404L;

    /**
     * Final, so it is never replaced; fromObject merges into it instead of assigning.
     */
    private final List<RemotePath> roots;

    public GetRootPathsResponseMessage() {
        roots = new ArrayList<RemotePath>();
    }

    public GetRootPathsResponseMessage(Collection<RemotePath> rootPaths) {
        roots = new ArrayList<RemotePath>();
        // Copies the elements into a new list, so later changes to rootPaths do not reach this
        // message; a null collection throws NullPointerException.
        roots.addAll(rootPaths);
    }

    public Collection<RemotePath> getRoots() {
        return roots;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetRootPathsResponseMessage msg = (GetRootPathsResponseMessage) o;
        // Adds to whatever roots already holds; on a fresh instance the result matches the source
        // list.
        roots.addAll(msg.roots);
    }

    @Override
	public long getRemoteId() {
		return serialVersionUID;
	}

    @Override
    public String toString() {
        return super.toString() + ", roots={" + LangUtils.toString(roots, " | ") + "} ]";
    }

}
