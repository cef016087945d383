/*
 * Reads and changes log levels at runtime over REST. GET reports the current level of the logger
 * named by the request id. POST parses a level name and applies it either to the root logger or to
 * one named category through C42LoggerConfig, then answers with the level read back afterwards.
 * Both paths build a LogLevelResponse, and its constructor queries the logger config, so the
 * reported level is whatever the config holds at that moment rather than the value that was sent.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;

public class LogLevelRestHandler extends ARestHandler {
    private static final Logger log = LoggerFactory.getLogger(LogLevelRestHandler.class);
    private static final long serialVersionUID = 5984404049738572248L;

    private final Gson gson = new RestJsonBuilder().create();

    public LogLevelRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    /**
     * The empty body throws nothing, so this handler's own check refuses no request.
     */
    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {
    }

    @Override
    public HttpResponse get(String id, final QueryParams queryParams) throws CommandException {
        final LogLevelResponse response = new LogLevelResponse(id);
        final String jsonResult = gson.toJson(response);
        return new HttpResponse(jsonResult);
    }

    @Override
    public HttpResponse post(final BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        final String levelString = params.getString("level");
        final String categoryString = params.getStringOptional("category");
        // log4j's Level.toLevel falls back to DEBUG for names it does not know. So "warn " becomes
        // WARN after trimming and upper-casing, while "verbose" quietly becomes DEBUG.
        final Level level = Level.toLevel(levelString.trim().toUpperCase());
        // With no category the root level changes, and the response is then built for the empty
        // category name.
        if (categoryString == null) {
            C42LoggerConfig.setRootLevel(level);
            log.info("Updated the root logger level to {}", level);
            final LogLevelResponse response = new LogLevelResponse("");
            final String jsonResult = gson.toJson(response);
            return new HttpResponse(jsonResult);
        } else {
            C42LoggerConfig.setLevel(categoryString.trim(), level);
            log.info("Set a new log level for name/level: {}/{}",
                     categoryString, level);
            final LogLevelResponse response = new LogLevelResponse(categoryString);
            final String jsonResult = gson.toJson(response);
            return new HttpResponse(jsonResult);
        }
    }

    /**
     * Gson serializes the two fields by reflection, which is why they are marked unused. The level
     * is captured once, in the constructor.
     */
    private static final class LogLevelResponse extends ARestResponse {
        @SuppressWarnings("unused")
        private String category;
        @SuppressWarnings("unused")
        private String level;

        public LogLevelResponse(final String category) {
            this.category = category;
            this.level = C42LoggerConfig.getLevel(category).toString();
        }
    }
}
