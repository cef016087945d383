/*
 * Request carrying an archive's properties and a child guid, which may be null; it declares
 * AttachArchiveResponseMessage as its reply type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

import java.util.Properties;

@ResponseType(AttachArchiveResponseMessage.class)
public class AttachArchiveRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 3651277907701782374L;

    /**
     * Starts empty, so the no-argument form never holds null here. The two-argument constructor
     * copies entries in rather than keeping the caller's object.
     */
    private Properties archiveProperties = new Properties();
    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    public AttachArchiveRequestMessage(Properties archive, Long childGuid) {
        archiveProperties.putAll(archive);
        this.childGuid = childGuid;
    }

    public Properties getArchiveProperties() {
        return archiveProperties;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public void fromObject(Object o) {
        AttachArchiveRequestMessage msg = (AttachArchiveRequestMessage) o;
        // Takes msg's Properties object itself, so both messages then share it.
        this.archiveProperties = msg.archiveProperties;
        this.childGuid = msg.childGuid;
    }

    public long getRemoteId() {
        return 3651277907701782374L;
    }

}
