/*
 * Requests one batch of child paths under a parent path within a backup set. The request carries
 * PathSelectionRules, a start index and a batch size, and is answered by a
 * GetChildrenPathsResultMessage. fromObject copies all five fields from another instance, and any
 * other type fails the cast.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;

@ResponseType(GetChildrenPathsResultMessage.class)
public class GetChildrenPathsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -1781139041709602860L;

    private long backupSetId;
    private PathSelectionRules rules;
    private int startIndex;
    private int batchSize;
    private Path parentPath;

    public GetChildrenPathsMessage() {
    }

    /**
     * The parameter order puts parentPath before startIndex and batchSize, which differs from the
     * field order, so callers must follow this signature.
     */
    public GetChildrenPathsMessage(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex,
        int batchSize) {
        this.backupSetId = backupSetId;
        this.rules = rules;
        this.startIndex = startIndex;
        this.parentPath = parentPath;
        this.batchSize = batchSize;
    }

    public long getBackupSetId() {
        return this.backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    public Path getParentPath() {
        return parentPath;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void fromObject(Object o) {
        GetChildrenPathsMessage msg = (GetChildrenPathsMessage) o;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
        this.startIndex = msg.startIndex;
        this.parentPath = msg.parentPath;
        this.batchSize = msg.batchSize;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // parentPath is appended straight after super.toString(), and the text ends with a closing
        // " ]".
        return super.toString() + parentPath + ", startIndex=" + startIndex + ", batchSize=" + batchSize
            + ", backupSetId=" + backupSetId + " ]";
    }

}
