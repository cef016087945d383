/*
 * Response carrying a guid and a set of archive properties. guid stays null until setGuid is
 * called, so callers can tell an unset guid apart from every numeric value.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

public class CreateFolderArchiveResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 7604418582443254662L;

    private Long guid = null;
    private Properties archiveProperties = new Properties();

    /**
     * The long is boxed into the Long field, so after this call getGuid never returns null.
     */
    public void setGuid(long guid) {
        this.guid = guid;
    }

    public Long getGuid() {
        return guid;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        this.archiveProperties.clear();
        this.archiveProperties.putAll(archiveProperties);
    }

    public Properties getArchiveProperties() {
        return this.archiveProperties;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CreateFolderArchiveResponseMessage msg = (CreateFolderArchiveResponseMessage) o;
        this.guid = msg.guid;
        // Takes the other message's Properties object by reference, while setArchiveProperties
        // copies entries into this one.
        this.archiveProperties = msg.archiveProperties;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
