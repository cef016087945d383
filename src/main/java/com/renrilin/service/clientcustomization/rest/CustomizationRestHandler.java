package com.renrilin.service.clientcustomization.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.ARestResponse;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.clientcustomization.CustomizationApiClientCmd;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Answers GET by running CustomizationApiClientCmd and returning its response serialized as JSON.
 */
public class CustomizationRestHandler extends ARestHandler
{

    private static final Logger log = LoggerFactory.getLogger(CustomizationRestHandler.class, "ClientCustomization:: ");
    private static final long serialVersionUID = -2736330437260964515L;

    public CustomizationRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer)
    {
        super(app, httpAuthorizer);
    }

    /**
     * Left empty on purpose, so any caller can read this endpoint without a token.
     */
    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException
    {
        // No authorization check for this endpoint
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams)
    {
        log.debug("Begin GET for client customizations");
        // id and queryParams are ignored, so every GET returns the same command result.
        ARestResponse response = runtime.run(new CustomizationApiClientCmd());
        Gson gson = new RestJsonBuilder().create();
        String json = gson.toJson(response);
        log.debug("Response: {}", response);
        return new HttpResponse(json);
    }
}
