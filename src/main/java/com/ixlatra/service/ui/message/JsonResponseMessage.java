package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IResponseMessage;

/**
 * A response message whose payload is its own JSON; carries the id of the request it answers.
 */
public abstract class JsonResponseMessage extends JsonMessage implements IResponseMessage {

    private static final long serialVersionUID = 5506347181356542815L;

    private long requestId;

    private transient Object context;

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(long requestId) {
        this.requestId = requestId;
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
