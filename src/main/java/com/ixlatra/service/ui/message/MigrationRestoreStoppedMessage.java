/*
 * Field-less event whose type is the whole message; it only provides its remote id, taken from
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class MigrationRestoreStoppedMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = -8999889122797934957L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
    
}
