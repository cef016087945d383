package com.renrilin.messaging.message;

/**
 * A legacy message that expects a response, carrying its request id.
 */
public abstract class RequestMessage extends Message implements IRequestMessage {

    private static final long serialVersionUID = 1L;

    private long requestId;

    public RequestMessage() {
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }
}
