/*
 * Picks which customization response to return based on the client's login state. An authenticated
 * client gets the post-login template by running CustomizationAuthorizedClientCmd through the
 * client runtime, and any other client gets the pre-login template from
 * CustomizationUniversalService. Either branch falls back to an empty response of its own type
 * when nothing is found, so exec never returns null.
 */
package com.renrilin.service.clientcustomization;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.http.rest.ARestResponse;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.clientcustomization.rest.BasicCustomizationResponse;
import com.renrilin.service.clientcustomization.rest.ExtendedCustomizationResponse;
import com.google.inject.Inject;

import java.util.Optional;

/**
 * Triggers API call to get client customizations based on login state of client
 */
@NoAuthRequired
public class CustomizationApiClientCmd extends ApiClientCmd<ARestResponse> {
    private static final Logger log = LoggerFactory.getLogger(CustomizationApiClientCmd.class, "ClientCustomization:: ");

    @Inject
    private IServiceModel serviceModel;

    @Inject
    private IClientRuntime runtime;

    @Inject
    private CustomizationUniversalService customizationUniversalService;

    private boolean isAuthenticated() {
        return serviceModel.isAuthenticated();
    }

    @Override
    public ARestResponse exec() {
        // Our authorized service is only available if the user is authenticated
        if (isAuthenticated()) {
            log.info("Getting postAuthenticated customizations");
            // The runtime hands back the command's declared result type, an Optional of the
            // extended response, which may be empty.
            Optional<ExtendedCustomizationResponse> extendedTemplate = runtime.run(new CustomizationAuthorizedClientCmd());
            return extendedTemplate.orElse(new ExtendedCustomizationResponse());
        } else {
            log.info("Getting preAuthenticated customizations");
            Optional<BasicCustomizationResponse> basicTemplate = customizationUniversalService.getPreLoginCustomizations();
            // Acts like orElse: a missing pre-login template becomes an empty
            // BasicCustomizationResponse.
            return basicTemplate.isPresent() ? basicTemplate.get() : new BasicCustomizationResponse();
        }
    }
}
