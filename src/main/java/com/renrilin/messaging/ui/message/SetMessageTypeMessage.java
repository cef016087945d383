/*
 * Carries a message type name followed by a client session id as tokens, and fromBytes fills both
 * fields from a received payload.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

/**
 * Set the type of the message to the server
 * 
 * 
 */
public class SetMessageTypeMessage extends TokenMessage {

    private static final long serialVersionUID = -1517857925123433717L;

    private String messageType;
    private long clientSessionId;

    public SetMessageTypeMessage() {
    }

    /**
     * Only passes the values to the parent, so the messageType and clientSessionId fields stay
     * null and 0 until fromBytes runs.
     */
    public SetMessageTypeMessage(String value, long clientSessionId) {
        super(value, clientSessionId);
    }

    public String getMessageType() {
        return messageType;
    }

    public long getClientSessionId() {
        return clientSessionId;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        super.fromBytes(bytes);

        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        // There is no hasMoreTokens check here, so an empty token stream makes nextToken throw
        // NoSuchElementException.
        messageType = tokens.nextToken();
        clientSessionId = getLong(tokens);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
