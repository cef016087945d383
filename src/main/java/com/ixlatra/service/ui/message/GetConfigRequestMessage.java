package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Asks for the service configuration; answered by a GetConfigResponseMessage.
 */
@ResponseType(GetConfigResponseMessage.class)
public class GetConfigRequestMessage extends JsonEmptyMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 4730592176180337521L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
