/*
 * Looks up how a client should log in, given a server address, a username and an optional
 * registration key from the query string. GET runs a LoginConfigurationFindByClientParamsCmd on
 * the app runtime, converts the returned protobuf response into a small JSON-ready object and
 * returns it as JSON. A null command result is treated as a failure to reach the authority and
 * turned into a 504.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.login.LoginConfigurationFindByClientParamsCmd;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class LoginConfigurationRestHandler extends ARestHandler {
    private static final long serialVersionUID = 2109446326656844509L;

    /**
     * These are the query parameter names the client must use. serverAddress and username are read
     * with getString, and regKey with getStringOptional.
     */
    private static final String SERVER_ADDRESS_REQUEST_PARAM = "serverAddress";
    private static final String USER_NAME_REQUEST_PARAM = "username";
    private static final String REG_KEY_REQUEST_PARAM = "regKey";

    private final Gson gson = new RestJsonBuilder().create();

    private final CPService app;

    public LoginConfigurationRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        this.app = app;
    }

    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {
    }

    @Override
    public HttpResponse get(String id, final QueryParams queryParams)
            throws CommandException {

        // Extract parameters from query
        String serverAddress = queryParams.getString(SERVER_ADDRESS_REQUEST_PARAM);
        String username = queryParams.getString(USER_NAME_REQUEST_PARAM);
        // regKey may be null. It goes to the command between serverAddress and username, which is
        // the constructor's order, not the order the parameters are read here.
        String regKey = queryParams.getStringOptional(REG_KEY_REQUEST_PARAM);

        // Run command to retrieve info from authority
        LoginConfigurationMessages.LoginConfigurationResponse resp = app.getRuntime().run(
            new LoginConfigurationFindByClientParamsCmd(app.getRuntime(),
                serverAddress,
                regKey,
                username
            ));

        // Build response for endpoint
        Optional<LoginConfigurationHandlerResponse> response = LoginConfigurationHandlerResponse
            .transformLoginConfigurationResponse(resp);

        // An empty Optional arises only from a null command result and becomes a 504 with a plain
        // message. Otherwise the converted object is serialized by the shared Gson.
        return response.map(
            loginConfigurationHandlerResponse ->
                new HttpResponse(gson.toJson(loginConfigurationHandlerResponse)))
            .orElseGet(() -> new HttpResponse(504, "Error communicating with authority."));
    }

    /**
     * The fields are package-private and are set only by the static factory below.
     */
    protected static final class LoginConfigurationHandlerResponse extends ARestResponse {
        String loginType;
        String regKey;

        public static Optional<LoginConfigurationHandlerResponse> transformLoginConfigurationResponse(
            LoginConfigurationMessages.LoginConfigurationResponse loginConfigurationResponse
        ) {
            if (loginConfigurationResponse == null) {
                return Optional.empty();
            }
            LoginConfigurationHandlerResponse response = new LoginConfigurationHandlerResponse();
            // The login type enum name is lower-cased, so a constant named FOO_BAR is sent as
            // foo_bar.
            response.loginType = loginConfigurationResponse.getLoginType().name().toLowerCase();
            // regKey is copied only when the protobuf message carries one; otherwise the field
            // stays null.
            if (loginConfigurationResponse.hasRegKey()) {
                response.regKey = loginConfigurationResponse.getRegKey();
            }
            return Optional.of(response);
        }
    }
}
