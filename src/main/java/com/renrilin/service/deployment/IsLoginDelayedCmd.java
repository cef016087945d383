package com.renrilin.service.deployment;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;

import javax.inject.Inject;

/**
 * Whether a UI login should wait: true while the device is still being deployed.
 */
@NoAuthRequired
public class IsLoginDelayedCmd extends ApiClientCmd<Boolean> {

    @Inject
    private DeploymentService deploymentService;

    @Override
    public Boolean exec() {
        return deploymentService.isDeploying();
    }
}
