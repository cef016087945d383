package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;

/**
 * A response handler for Http response messages to the web client.
 * 
 * It allows for additional work to be done for the response message.
 */
public interface IResponseMessageHandler {

    /**
     * Receives the originating request alongside the response. Implementations change the response
     * message in place.
     */
    public void handle(IMessage request, IHttpMessage response) throws CommandException;
}
