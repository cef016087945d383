// Authority server stand-in: the deployment package its website host hands a device installed with its deployment token.
package com.renrilin.standin.authority;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Properties;

/**
 * GET /api/v3/deploymentPackage/&lt;token&gt;: for the config's deployment.token, the package {"data": {primaryAddress,
 * publicTransportKey, deploymentPolicy}}: the stand-in's own address (loopback and its port), its transport key, and
 * the policy of the config (deployment.registrationKey, deployment.autoRegister, deployment.linuxUserScript); 404 for
 * another token or when the config names none.
 */
final class DeploymentPackages {

    private static final String PATH = "/api/v3/deploymentPackage/";

    private final Properties config;
    private final String transportKey;

    DeploymentPackages(Properties config, String transportKey) {
        this.config = config;
        this.transportKey = transportKey;
    }

    void answer(HttpExchange exchange) throws IOException {
        final String token = config.getProperty("deployment.token", "").trim();
        final String asked = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!"GET".equals(exchange.getRequestMethod()) || token.isEmpty() || !token.equals(asked)) {
            WebAnswers.answer(exchange, 404, null);
            return;
        }
        final JsonObject policy = new JsonObject();
        policy.addProperty("name", config.getProperty("name"));
        policy.addProperty("registrationKey", config.getProperty("deployment.registrationKey"));
        policy.addProperty("autoRegister", Boolean.parseBoolean(config.getProperty("deployment.autoRegister")));
        policy.addProperty("linuxUserScript", config.getProperty("deployment.linuxUserScript"));
        final JsonObject data = new JsonObject();
        data.addProperty("primaryAddress", AuthorityStandIn.HOST + ":" + config.getProperty("port").trim());
        data.addProperty("publicTransportKey", transportKey);
        data.add("deploymentPolicy", policy);
        final JsonObject body = new JsonObject();
        body.add("data", data);
        WebAnswers.answer(exchange, 200, body);
    }
}
