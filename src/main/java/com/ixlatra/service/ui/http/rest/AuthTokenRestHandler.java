package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ui.LoginIsAutomaticApiCmd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * POST-only endpoint, reachable without authorization. It tells the UI whether it may skip the
 * login screen.
 */
public class AuthTokenRestHandler extends ARestHandler {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenRestHandler.class, "AUTH_TOKEN:: ");

    private static final long serialVersionUID = 4013555925862707901L;

    private static final String TOKEN = "token";

    public AuthTokenRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse post(final BodyParams params, final HttpServletRequest request) throws CommandException, JsonParseException {
        final String token = params.getString(TOKEN);

        final boolean autoLogin = runtime.run(new LoginIsAutomaticApiCmd());
        // We only become authorized and/or login if the token is valid AND autoLogin is enabled
        final boolean valid = httpAuthorizer.isTokenValid(token) && autoLogin;

        final JsonObject jsonResponse = new JsonObject();
        // The response carries only the combined flag. It never includes the token or which of the
        // two checks failed.
        jsonResponse.addProperty("valid", valid);

        if (valid) {
            log.info("Auto Login (skip login screen) - valid token and auto login enabled.");
        } else {
            // The invalid case is split only for logging. An already-authorized model means a
            // quick login; otherwise it is a full login or registration.
            if (app.getModel().isAuthorized()) {
                log.info("Manual Quick Login (show login screen with disabled username); validToken={}, autoLogin={}", valid, autoLogin);
            } else {
                log.info("Manual Full Login/Registration (show login/registration screen); validToken={}, autoLogin={}", valid, autoLogin);
            }
        }

        return new HttpResponse(jsonResponse.toString());
    }

    /**
     * When calling POST for the check token service, we pass the token. For security reasons, 
     * we never want to log tokens. Override logBody to ensure token is masked when logged.
     */
    @Override
    protected void logBody(final StringBuffer logMsg, final String json, final HttpServletRequest req) {
        // The real body is never appended. A non-blank body is replaced by a fixed object with the
        // token masked, and a blank body adds nothing.
        if (StringUtils.isNotBlank(json)) {
            logMsg.append(", body=").append("{\"").append(TOKEN).append("\" : \"****\"}");
        }
    }

    // Intentionally blank: we don't need to verify authorization; we are only
    // verifying the security token
    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {

    }

}
