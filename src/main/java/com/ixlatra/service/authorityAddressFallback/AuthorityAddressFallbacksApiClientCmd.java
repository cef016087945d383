/*
 * Command that hands back the service model's authority fallback list unchanged. The REST handler
 * runs it to answer GET requests, and it is marked as needing no authorization.
 */
package com.ixlatra.service.authorityAddressFallback;

import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.google.inject.Inject;

@NoAuthRequired
public class AuthorityAddressFallbacksApiClientCmd extends ApiClientCmd<AuthorityFallbacks> {
    @Inject
    private IServiceModel serviceModel;

    @Override
    public AuthorityFallbacks exec() {
        final AuthorityFallbacks fallbacks = serviceModel.getFallbacks();

        return fallbacks;
    }
}
