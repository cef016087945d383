/*
 * Reply type for SecurityKeyTypeRequestMessage. It adds no fields, so its outcome comes from
 * AbstractServiceResponseMessage.
 */
package com.ixlatra.service.ui.message;

public class SecurityKeyTypeResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 5796599995224229673L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
