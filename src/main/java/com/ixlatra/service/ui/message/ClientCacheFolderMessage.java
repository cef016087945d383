/*
 * Response carrying one client cache folder path as a string, tagged for web socket events and
 * legacy no-auth HTTP. The path is null until it is set.
 */
package com.ixlatra.service.ui.message;

public class ClientCacheFolderMessage extends AbstractServiceResponseMessage implements
        IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -8275230922638364425L;

    private String clientCacheFolder;

    public ClientCacheFolderMessage() {
    }

    public String getClientCacheFolder() {
        return clientCacheFolder;
    }

    public void setClientCacheFolder(String clientCacheFolder) {
        this.clientCacheFolder = clientCacheFolder;
    }

    public long getRemoteId() {
        return -8275230922638364425L;
    }

    @Override
    public void fromObject(Object o) {
        // The superclass copies its state first; the folder then goes through the setter.
        super.fromObject(o);
        ClientCacheFolderMessage msg = (ClientCacheFolderMessage) o;
        setClientCacheFolder(msg.getClientCacheFolder());
    }

}
