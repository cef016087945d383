/*
 * Builds a new BackupV3EngineEventAdapter from a backup controller, social network model and
 * system event bus supplied by the caller, plus the engine event bus injected under the name
 * v3Engine. Each exec call constructs a fresh adapter, and nothing is cached between calls.
 */
package com.renrilin.engine.v3.command;

import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.BackupV3EngineEventAdapter;
import com.renrilin.service.ClientCmd;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class GetV3EngineEventAdapterCmd extends ClientCmd<BackupV3EngineEventAdapter>{

    @Inject
    @Named("v3Engine") private EventBus engineEventBus;

    private final EventBus systemEventBus;
    private final SocialNetworkModel socialNetworkModel;
    private final BackupController bc;

    public GetV3EngineEventAdapterCmd(BackupController bc, SocialNetworkModel socialNetwork, EventBus systemEventBus) {
        this.systemEventBus = systemEventBus;
        this.socialNetworkModel = socialNetwork;
        this.bc = bc;
    }

    @Override
    public BackupV3EngineEventAdapter exec() throws CommandException {
        return new BackupV3EngineEventAdapter(bc, socialNetworkModel, systemEventBus, engineEventBus);
    }

}
