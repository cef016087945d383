// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;

/**
 * The authority asks for the children of a path.
 */
public class CPSGetChildrenPathsRequestMessage extends CPSRequestMessage {

    private static final long serialVersionUID = 1L;

    private long backupSetId;
    private Path parentPath;

    public CPSGetChildrenPathsRequestMessage() {
    }

    public CPSGetChildrenPathsRequestMessage(long backupSetId, Path parentPath) {
        this.backupSetId = backupSetId;
        this.parentPath = parentPath;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public Path getParentPath() {
        return parentPath;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[backupSetId=" + backupSetId + ", parentPath=" + parentPath + "]";
    }
}
