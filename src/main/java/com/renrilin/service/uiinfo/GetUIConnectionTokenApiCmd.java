/*
 * Serves the UI connection token, read through UIInfoService from the UI info file, as an API
 * command that needs no authorization.
 */
package com.renrilin.service.uiinfo;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.google.inject.Inject;

/**
 * Returns only the UI connection token, without the other details like address, port, or certificate validation.
 */
@NoAuthRequired
public class GetUIConnectionTokenApiCmd extends ApiClientCmd<String> {
    @Inject
    private UIInfoService uiInfoService;

    @Override
    public String exec() {
        // The file is read on every call. If it cannot be read or parsed, this returns an empty
        // string.
        return uiInfoService.getUIConnectionDetails().getToken();
    }
}
