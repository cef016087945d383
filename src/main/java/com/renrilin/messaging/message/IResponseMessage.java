package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * The answer to an {@link IRequestMessage}. Its request id is the id of the request; on receipt the session hands
 * it the context the request was sent with, which responses that use it keep (the default drops it).
 */
public interface IResponseMessage extends IMessage {

    long getRequestId();

    void setRequestId(long requestId);

    default Object getContext() {
        return null;
    }

    default void setContext(Object context) {
    }
}
