/*
 * Empty reply to ReplaceDeviceRequestMessage; it adds nothing to AbstractServiceResponseMessage
 * but its remote id.
 */
package com.ixlatra.service.ui.message;

public class ReplaceDeviceResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -2347600919238471505L;

    public ReplaceDeviceResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
