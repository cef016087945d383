/*
 * Reply to an archive attach request, holding the original archive's properties and a child guid.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.IBackupArchiveProperties;

import java.util.Properties;

public class AttachArchiveResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -3034316574302387233L;

    private Properties originalArchive = new Properties();
    private Long childGuid;

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        AttachArchiveResponseMessage msg = (AttachArchiveResponseMessage) o;
        // Shares msg's Properties object instead of copying its entries.
        this.originalArchive = msg.originalArchive;
        this.childGuid = msg.childGuid;
    }

    public long getRemoteId() {
        return -3034316574302387233L;
    }

    /**
     * Clears first so that no keys from an earlier archive remain. archive must be a Properties
     * instance, or the cast throws ClassCastException.
     */
    public void setOriginalArchive(IBackupArchiveProperties archive) {
        originalArchive.clear();
        originalArchive.putAll((Properties) archive);
    }

    public Properties getOriginalArchive() {
        return originalArchive;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    public void setChildGuid(Long childGuid) {
        this.childGuid = childGuid;
    }
}
