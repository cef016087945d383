/*
 * API command that looks up a computer by its GUID in the injected model's social network model
 * and returns it.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.Computer;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.core.CommandException;
import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

public class ComputerGetByGuidCmd extends ApiClientCmd<Computer> {
    @Inject
    private IServiceModel model;

    private final long guid;

    public ComputerGetByGuidCmd(long guid) {
        this.guid = guid;
    }

    @Override
    public Computer exec() throws CommandException {
        // Whatever the model returns for the GUID, including any null, goes straight to the
        // caller.
        return model.getSocialNetworkModel().getComputer(guid);
    }
}
