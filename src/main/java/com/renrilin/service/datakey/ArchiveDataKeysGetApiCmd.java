package com.renrilin.service.datakey;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntimeService;

import javax.inject.Inject;

/**
 * The archive data keys as stored, for callers outside the authorized services.
 */
public class ArchiveDataKeysGetApiCmd extends ApiClientCmd<ArchiveDataKeys> {

    @Inject
    private IClientRuntimeService runtime;

    @Override
    public ArchiveDataKeys exec() {
        return runtime.run(new ArchiveDataKeysGetCmd());
    }
}
