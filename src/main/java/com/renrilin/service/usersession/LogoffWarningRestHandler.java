/*
 * Exposes REST endpoints over the Windows user-session service: GET reports whether a logoff is
 * currently blocked, and POST asks the session to log off. Each request looks up the service
 * through the dependency bridge. It unwraps the service's optional boolean and serializes it with
 * Gson into a small response object. An empty optional becomes a RuntimeException instead of a
 * JSON value.
 */
package com.renrilin.service.usersession;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.ARestResponse;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.usersession.WindowsUserSession;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class LogoffWarningRestHandler extends ARestHandler {

    private static final long serialVersionUID = -591138344525544590L;

    private static final Logger log = LoggerFactory.getLogger(LogoffWarningRestHandler.class);

    private final Gson gson;

    public LogoffWarningRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        // Construction fails with IllegalStateException outside the Windows user-session
        // environment, so the handler can only be created there.
        Preconditions.checkState(WindowsUserSession.isEnv());

        this.gson = new RestJsonBuilder().create();
    }

    /**
     * Looked up on every request instead of once in the constructor.
     */
    private WindowsUserSessionAuthorizedService getService() {
        return DependencyInjectionBridge.getDependency(WindowsUserSessionAuthorizedService.class);
    }

    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) throws CommandException {
        log.trace("GET: id={}, queryParams={}", id, queryParams);

        final WindowsUserSessionAuthorizedService service = getService();
        final Optional<Boolean> logoffWarningExists = service.isLogoffBlock();

        // orElse(null) keeps the debug line from throwing; the unwrap below is where an empty
        // result fails.
        log.debug("GET: result={}", logoffWarningExists.orElse(null));

        // The body carries a logoffWarningExists boolean taken from the session; an empty optional
        // throws here before any response is built.
        String jsonResponse = gson.toJson(new LogoffWarningExists(logoffWarningExists.orElseThrow(RuntimeException::new)));
        return new HttpResponse(jsonResponse);
    }

    @Override
    public HttpResponse post(final BodyParams params, final HttpServletRequest request) throws CommandException, JsonParseException {
        log.trace("POST: bodyParams={}, request={}", params, request);

        final WindowsUserSessionAuthorizedService service = getService();

        final Optional<Boolean> allowLogoff = service.sendLogoff();

        log.debug("POST: result={}", allowLogoff.orElse(null));

        // Same unwrapping as GET: the body carries allowLogoff, and an empty result from
        // sendLogoff throws instead of producing JSON.
        String jsonResponse = gson.toJson(new AllowLogoff(allowLogoff.orElseThrow(RuntimeException::new)));
        return new HttpResponse(jsonResponse);
    }

    /**
     * Represents returning the status if there exists a logoff warning.
     */
    protected static final class LogoffWarningExists extends ARestResponse {
        private boolean logoffWarningExists;

        LogoffWarningExists(boolean result) {
            logoffWarningExists = result;
        }
    }

    /**
     * Represents returning the status of sending the logoff request.
     */
    protected static final class AllowLogoff extends ARestResponse {
        private boolean allowLogoff;

        AllowLogoff(boolean result) {
            allowLogoff = result;
        }
    }
}
