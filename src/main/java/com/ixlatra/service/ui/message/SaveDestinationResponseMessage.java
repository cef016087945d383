package com.ixlatra.service.ui.message;

/**
 * Reply type for SaveDestinationMessage. It adds no fields, so its outcome comes from
 * AbstractServiceResponseMessage.
 */
public class SaveDestinationResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 4298480042725793047L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
