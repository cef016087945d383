/*
 * Response with one batch of child paths under a parent path, plus totalCount as given by the
 * sender. The children collection is final and only grows: the constructor and fromObject each add
 * to it. toString reports how many children there are rather than listing them.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

public class GetChildrenPathsResultMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -701624802868715828L;

    private Path parentPath;

    /**
     * Final, so fromObject adds the other message's children to any already here instead of
     * replacing them; a null collection passed to either addAll throws.
     */
    private final Collection<RemotePath> children = new ArrayList<RemotePath>();

    private int totalCount;

    public GetChildrenPathsResultMessage() {
        super();
    }

    public GetChildrenPathsResultMessage(Path parentPath, Collection<RemotePath> children, int totalCount) {
        this.parentPath = parentPath;
        this.children.addAll(children);

        // totalCount is stored as given and is never checked against children.size(), so a batch
        // of 50 can report a total of 500.
        this.totalCount = totalCount;
    }

    public Path getParentPath() {
        return parentPath;
    }

    public Collection<RemotePath> getChildren() {
        return children;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        GetChildrenPathsResultMessage msg = (GetChildrenPathsResultMessage) o;
        this.parentPath = msg.parentPath;
        this.children.addAll(msg.getChildren());
        this.totalCount = msg.totalCount;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", parent=").append(parentPath);
        buffer.append(", children=").append(children.size());
        buffer.append(", totalCount=").append(totalCount);
        buffer.append(" ]");
        return buffer.toString();
    }

}
