package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.google.protobuf.Message;

/**
 * A protobuf request: the session numbers it when sent, and its response comes back with the same id.
 */
public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage {

    public RequestProtoWrapper(Message message) {
        super(message);
    }
}
