/*
 * Deprecated subclass of the messaging library's SetMessageTypeMessage that passes the value and
 * client session id straight to the parent. Its only behaviour of its own is reporting its
 * serialVersionUID as a distinct remote id.
 */
package com.ixlatra.service.ui.message;

/**
 * <strong>Deprecated:</strong> Use {@link com.renrilin.messaging.ui.message.SetMessageTypeMessage} instead. 
 */
@Deprecated
public class SetMessageTypeMessage extends com.renrilin.messaging.ui.message.SetMessageTypeMessage {

    private static final long serialVersionUID = -6303355939582082150L;

    public SetMessageTypeMessage() {
    }

    public SetMessageTypeMessage(String value, long clientSessionId) {
        super(value, clientSessionId);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
