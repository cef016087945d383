/*
 * Wraps the post-login lookup in a client command that the runtime can run. exec logs, then
 * returns whatever Optional response CustomizationAuthorizedService produces, so an empty result
 * passes through unchanged for the caller to replace.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.clientcustomization.rest.ExtendedCustomizationResponse;

import java.util.Optional;

import javax.inject.Inject;

public class CustomizationAuthorizedClientCmd extends ClientCmd<Optional<ExtendedCustomizationResponse>> {
    private static final Logger log = LoggerFactory.getLogger(CustomizationAuthorizedClientCmd.class, "ClientCustomization:: ");

    @Inject
    private CustomizationAuthorizedService customizationAuthorizedService;

    @Override
    public Optional<ExtendedCustomizationResponse> exec() {
        log.info("Getting post-authentication customizations");
        return customizationAuthorizedService.getPostLoginCustomizationResponse();

    }
}
