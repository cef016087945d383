package com.renrilin.service.deployment;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;

import javax.inject.Inject;

/**
 * Whether a UI login should wait: true while the device is still being deployed or fetches its pre-login
 * customization template.
 */
@NoAuthRequired
public class IsLoginDelayedCmd extends ApiClientCmd<Boolean> {

    @Inject
    private DeploymentService deploymentService;

    @Inject
    private CustomizationUniversalService customizationUniversalService;

    @Override
    public Boolean exec() {
        return deploymentService.isDeploying() || customizationUniversalService.isProcessing();
    }
}
