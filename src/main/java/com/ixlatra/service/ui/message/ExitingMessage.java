/*
 * A message with no fields of its own; its ResponseType annotation is given an empty list, so it
 * names no response type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType({})
public class ExitingMessage extends JsonStringMessage implements IServiceMessage, ITrayMessage,
        IUIConnectCheckMessage, IHttpMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 7091163962399297442L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
