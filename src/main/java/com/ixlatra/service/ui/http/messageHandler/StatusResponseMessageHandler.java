/*
 * Marks a status response with whether the requesting HTTP session is a remote UI. Requests
 * without a session leave the response unchanged.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

public class StatusResponseMessageHandler extends AResponseMessageHandler {

    public StatusResponseMessageHandler(IApiClientRuntime runtime, CPService app) {
        super(runtime, app);
    }

    @Override
    public void handle(IMessage request, IHttpMessage response) {
        // The cast requires any non-null session on the request to be an HttpSession. Any other
        // type throws ClassCastException.
        final HttpSession session = (HttpSession) request.getSession();
        if (session != null) {
            final StatusResponseMessage responseMessage = (StatusResponseMessage) response;
            responseMessage.setRemoteUI(session.isRemoteUI());
        }
    }

}
