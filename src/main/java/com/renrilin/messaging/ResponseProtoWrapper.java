package com.renrilin.messaging;

import com.renrilin.messaging.message.IResponseMessage;
import com.google.protobuf.Message;

/**
 * A protobuf response. On receipt it gets the context that its request was sent with.
 */
public class ResponseProtoWrapper extends ProtoWrapper implements IResponseMessage {

    private Object context;

    public ResponseProtoWrapper(Message message) {
        super(message);
    }

    @Override
    public Object getContext() {
        return context;
    }

    @Override
    public void setContext(Object context) {
        this.context = context;
    }
}
