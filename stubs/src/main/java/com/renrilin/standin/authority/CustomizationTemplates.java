// Authority server stand-in: the client customization template its website host hands out, before and after login.
package com.renrilin.standin.authority;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * The template its config names (customization.version, .usernameLabel, .passwordLabel, .homeMessage,
 * .homeMessageDismissible, and optionally .headerImage and .aboutScreenImage in base64), answered as {"data":
 * template}. GET /api/v3/PreLoginClientCustomization/&lt;token&gt;: for the config's deployment.token; GET
 * /api/v3/ClientCustomization/&lt;version&gt;/details: for the template's version, with an access token the website
 * host gave (401 without). 404 for another token or version, or when the config names no template. A device learns
 * the version from the setting that assigns it (setting.device_customization_template_version).
 */
final class CustomizationTemplates {

    static final String PRE_LOGIN_PATH = "/api/v3/PreLoginClientCustomization/";
    static final String PATH = "/api/v3/ClientCustomization/";

    private final Properties config;
    private final Predicate<HttpExchange> accessToken;

    /**
     * @param accessToken whether a request carries an access token the website host gave
     */
    CustomizationTemplates(Properties config, Predicate<HttpExchange> accessToken) {
        this.config = config;
        this.accessToken = accessToken;
    }

    void preLogin(HttpExchange exchange) throws IOException {
        final String token = config.getProperty("deployment.token", "").trim();
        answer(exchange, !token.isEmpty() && token.equals(exchange.getRequestURI().getPath().substring(PRE_LOGIN_PATH.length())));
    }

    void details(HttpExchange exchange) throws IOException {
        if (!accessToken.test(exchange)) {
            WebAnswers.answer(exchange, 401, null);
            return;
        }
        answer(exchange, (version() + "/details").equals(exchange.getRequestURI().getPath().substring(PATH.length())));
    }

    private String version() {
        return config.getProperty("customization.version", "").trim();
    }

    private void answer(HttpExchange exchange, boolean asked) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !asked || version().isEmpty()) {
            WebAnswers.answer(exchange, 404, null);
            return;
        }
        final JsonObject template = new JsonObject();
        template.addProperty("version", Long.parseLong(version()));
        template.addProperty("usernameLabel", config.getProperty("customization.usernameLabel"));
        template.addProperty("passwordLabel", config.getProperty("customization.passwordLabel"));
        template.addProperty("homeMessage", config.getProperty("customization.homeMessage"));
        template.addProperty("isHomeMessageDismissible", Boolean.parseBoolean(config.getProperty("customization.homeMessageDismissible")));
        template.addProperty("base64HeaderImage", config.getProperty("customization.headerImage"));
        template.addProperty("base64AboutScreenImage", config.getProperty("customization.aboutScreenImage"));
        final JsonObject body = new JsonObject();
        body.add("data", template);
        WebAnswers.answer(exchange, 200, body);
    }
}
