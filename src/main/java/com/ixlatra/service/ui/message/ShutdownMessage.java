/*
 * Shutdown notice with an empty JSON body. Its meaning lies in its type and the interfaces it
 * implements, and it defines only a remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;

public class ShutdownMessage extends JsonEmptyMessage implements ITrayMessage, IServiceMessage, IPriorityMessage,
    IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 7188441962939627677L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
