/*
 * Adds an HTTP auth token to a successful login response unless HTTP auth is disabled. The token
 * comes from the UI's token authorizer, and its value is stored on the response as a string.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.core.CommandException;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

/**
 * Processes the response from a login request.
 *
 */
public class LoginResponseMessageHandler extends AResponseMessageHandler {

    public LoginResponseMessageHandler(IApiClientRuntime runtime, CPService app) {
        super(runtime, app);
    }

    @Override
    public void handle(IMessage request, IHttpMessage response) throws CommandException {
        // When HTTP auth is disabled, the response is left untouched. Failed logins also never
        // receive a token.
        if (!app.getUI().isHttpAuthDisabled()) {
            final LoginResponseMessage responseMsg = (LoginResponseMessage) response;
            if (responseMsg.isSuccess()) {
                AuthTokenStore.AuthToken token = app.getUI().getHttpTokenAuthorizer().createToken();
                final String tokenValue = String.valueOf(token.getValue());
                responseMsg.setHttpToken(tokenValue);
            }
        }
    }
}
