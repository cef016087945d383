/*
 * Field-less event that only supplies its own remote id from its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class MigrationImportStoppedMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = 7614418599993254662L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
