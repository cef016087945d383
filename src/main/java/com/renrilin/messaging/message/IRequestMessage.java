package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that expects a response. The session gives it a request id when it is sent, and the response carries
 * the same id back.
 */
public interface IRequestMessage extends IMessage {

    long getRequestId();

    void setRequestId(long requestId);
}
