/*
 * Hands out the injected VSSService through the ApiClientCmd exec contract; exec returns null if
 * setter injection has not run.
 */
package com.renrilin.engine.vss;

import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

public class GetVSSServiceApiClientCmd extends ApiClientCmd<VSSService> {
    private VSSService vssService;

    @Inject
    public void setVSSService(VSSService vssService) {
        this.vssService = vssService;
    }

    @Override
    public VSSService exec() {
        return vssService;
    }
}
