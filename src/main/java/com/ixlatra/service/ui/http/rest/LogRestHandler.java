/*
 * Writes a message sent by the client into the service log at info level and always answers with
 * an empty success response. The body is first read as a JSON object and its "message" element is
 * used. When that element is absent, or the body fails to parse as JSON, the whole raw body is
 * logged instead.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Endpoint that writes a posted message to the log.
 */
public class LogRestHandler extends ARestHandler {

    /**
     * The factory is given a prefix string along with the class.
     */
    private static final Logger log = LoggerFactory.getLogger(LogRestHandler.class, "TEST:: ");

    private static final long serialVersionUID = 5984404049738572248L;

    public LogRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {
    }

    @Override
    public HttpResponse post(final BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        String message = "";
        try {
            JsonObject jsonObj = new JsonParser().parse(params.getRawJson()).getAsJsonObject();
            JsonElement m = jsonObj.get("message");
            if (m == null) {
                log.warn("Attempt to POST log via JSON but is missing 'message' element. Logging anyway. JSON={}",
                         params.getRawJson());
                // Throwing here sends the missing-element case into the same catch as a syntax
                // error, so both end with the raw body being logged. For example, {"text":"hi"} is
                // logged verbatim after the warning.
                throw new JsonSyntaxException("Missing 'message' in JSON.");
            } else {
                message = m.getAsString();
            }
        } catch (JsonSyntaxException jse) {
            message = params.getRawJson();
        }

        log.info(message);

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;

    }

}
