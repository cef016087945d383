/*
 * Event with no fields of its own that signals through its type alone; it only supplies its remote
 * id.
 */
package com.ixlatra.service.ui.message;

public class MigrationImportStartedMessage  extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = -5861672824058421124L;

    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }
}
