package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Base for REST endpoints. It authorizes the request, builds a one-line summary, then dispatches
 * on the HTTP method. Any verb a subclass does not override answers with
 * MethodNotAllowedException.
 */
public abstract class ARestHandler extends AHttpHandler implements IRestHandler {

    private static final long serialVersionUID = -2662453971532290692L;
    private static final Logger log = LoggerFactory.getLogger(ARestHandler.class, "UI:: ");

    private final Level logLevel;

    /**
     * Request summaries are logged at DEBUG unless another level is given.
     */
    public ARestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        this(app, httpAuthorizer, Level.DEBUG);
    }

    /**
     * A null logLevel turns off the per-request summary line. The rest of the handling is
     * unchanged.
     */
    public ARestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer, Level logLevel) {
        super(app, httpAuthorizer);
        this.logLevel = logLevel;
    }

    @Deprecated
    protected ServiceConfig getConfig() {
        // Returns null when there is no app, so callers that dereference the result need app to be
        // set.
        if (app != null) {
            return app.getConfig();
        }
        return null;
    }

    /*
     * Subclasses of ARestHandler should implement the appropriate verb to handle the incoming HTTP Request
     */

    /**
     * Handle an HTTP Get request; id and parameters are optional
     *
     * @param id
     * @param queryParams
     * @throws CommandException
     */
    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) throws CommandException {
        throw new MethodNotAllowedException("GET");
    }

    /**
     * Handle an HTTP Put request; id is optional
     *
     * @param id
     * @param params
     * @throws CommandException, JsonParseException
     */
    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {
        throw new MethodNotAllowedException("PUT");
    }

    /**
     * Handle an HTTP Post request; extra parameters are optional
     *
     * @param params
     * @param request
     * @throws CommandException, JsonParseException
     */
    @Override
    public HttpResponse post(final BodyParams params, final HttpServletRequest request) throws CommandException, JsonParseException {
        throw new MethodNotAllowedException("POST");
    }

    /**
     * Handle an HTTP Delete request; id is optional
     *
     * @param id
     * @param queryMap
     * @throws CommandException
     */
    @Override
    public HttpResponse delete(final String id, final Map<String, String[]> queryMap) throws CommandException {
        throw new MethodNotAllowedException("DELETE");
    }

    /*
     * Subclass should implement checkAuthorized as appropriate
     */
    /**
     * Handle incoming HTTP Request based on (optional) retrieved id, parameters and a defined HTTP Method
     *
     * @throws CommandException
     */
    @Override
    public HttpResponse getResponse(final HttpServletRequest req) throws CommandException {
        log.debug("BEGIN handling REST request... {}", req.getRequestURI());

        final StringBuffer logMsg = new StringBuffer();
        try {
            // Authorization runs before the body is read or any verb method is called. When HTTP
            // auth is disabled, the check is skipped entirely.
            if (!isHttpAuthDisabled()) {
                checkAuthorized(req);
            }

            final String method = req.getMethod();
            final String pathInfo = req.getPathInfo();
            // Path info starts with "/", which is dropped. For example, "/42" gives id "42", "/"
            // gives "" (blank, so not logged), and a missing path info gives null.
            final String id = (pathInfo != null ? pathInfo.substring(1) : null);

            logMsg.append("UserActionRequest: ");
            logMsg.append(this.getClass().getSimpleName());
            logMsg.append(" [ ");
            logMsg.append(method);

            if (StringUtils.isNotBlank(id)) {
                logMsg.append(", id=").append(id);
            }
            if (!req.getParameterMap().isEmpty()) {
                logMsg.append(", params=").append(req.getParameterMap());
            }

            // dispatch to appropriate "verb" method
            if (method.equalsIgnoreCase("GET")) {
                logMessage(logMsg);
                return get(id, new QueryParams(req.getParameterMap()));
            } else if (method.equalsIgnoreCase("PUT")) {
                // The body stream is read once into a string, so the same text feeds both the log
                // and the parsed params.
                final String json = convertStreamToString(req.getInputStream());
                // The body goes through logBody so a subclass can mask it before it reaches the
                // log.
                logBody(logMsg, json, req);
                logMessage(logMsg);
                return put(id, new BodyParams(json));
            } else if (method.equalsIgnoreCase("POST")) {
                final String json = convertStreamToString(req.getInputStream());
                logBody(logMsg, json, req);
                logMessage(logMsg);
                return post(new BodyParams(json), req);
            } else if (method.equalsIgnoreCase("DELETE")) {
                return delete(id, req.getParameterMap());
            } else {
                throw new RuntimeException("Unknown HTTP METHOD.");
            }

        } catch (final JsonParseException jsone) {
            throw new BadRequestException("Unable to parse JSON request", jsone);
        } catch (final IOException e) {
            throw new RuntimeException("Unable to read request body", e);
        }
    }

    /**
     * Append details about the request body to the log message. By default, the body is logged verbatim; if the body
     * may contain sensitive data that should not be logged, override this function.
     *
     * @param msg
     * @param json
     * @param req
     */
    protected void logBody(final StringBuffer msg, final String json, final HttpServletRequest req) {
        if (StringUtils.isNotBlank(json)) {
            msg.append(", body=").append(json);
        }
    }

    /**
     * Closes the " [ " opened in getResponse, so it is called at most once per request. The
     * bracket is appended even when logging is off.
     */
    protected void logMessage(final StringBuffer logMsg) {
        logMsg.append(" ]");
        if (logLevel == null) {
            return;
        }
        log.log(logLevel, logMsg.toString());
    }

    /**
     * Save the config and block/wait for it to be synced with the authority.
     *
     * @throws CommandException
     */
    protected void saveConfigAndBlock() throws CommandException {
        // Waits for the sync result from the authority. A timeout becomes a TIMED_OUT
        // CommandException.
        final ConfigUpdater.Result result = app.saveConfig(IHttpConstants.MAX_TIMEOUT_FOR_CONFIG_UPDATE);
        if (result.isTimeout()) {
            final String msg = "Unable to update config, timed out waiting for config sync with authority.";
            log.warn(msg);
            throw new CommandException(CPErrors.Global.TIMED_OUT, msg);
        } else if (result.isDisconnect()) {
            log.info("Received disconnect while updating config. Assuming success");
        } else if (!result.isSuccess()) {
            // Only the first reported error is passed on. A null entry falls back to SYSTEM.
            Enum<?> error = result.getErrors().iterator().next();
            if (error == null) {
                error = CPErrors.Global.SYSTEM;
            }
            final String msg = "Unable to update config, failed to sync config with authority.";
            log.warn(msg);
            throw new CommandException(error, msg);
        }
    }

}
