/*
 * Contract for handlers that modify a request message in place, given the runtime for running
 * commands.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

/**
 * @see IResponseMessageHandler
 */
public interface IRequestMessageHandler {
    public void handle(IMessage request, IApiClientRuntime runtime) throws CommandException;
    
}
