/*
 * Mirrors the not-ready command with a BackupV3ReadyEvent. Each exec wraps the injected v3Engine
 * bus in a typed AgentEventBus and gets the destination's plan UIDs from the plan network service.
 * It then posts one event holding all of them through yoloPost and returns null as the Void
 * result.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.BackupV3ReadyEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Set;

/**
 * Posts an event on the engine event bus that a destination is ready to backup, for the plans that use it.
 */
public class NotifyDestinationBackupReadyCmd extends ClientCmd<Void> {

    @Inject private IPlanNetworkService planNetworkService;
    @Inject @Named("v3Engine") private EventBus injectedEngineEventBus;

    private final DestinationGuid destGuid;

    public NotifyDestinationBackupReadyCmd(DestinationGuid destination) {
        this.destGuid = destination;
    }

    @Override
    public Void exec() throws CommandException {
        AgentEventBus<IV3EngineEvent> engineEventBus = new AgentEventBus<>(injectedEngineEventBus);
        Set<PlanUid> planUids = planNetworkService.getPlanUidsForDestination(destGuid);
        // An empty plan set skips posting entirely, so no event is sent for a destination that no
        // plan uses.
        if (!planUids.isEmpty()) {
            BackupV3ReadyEvent event = new BackupV3ReadyEvent(destGuid, planUids);
            engineEventBus.yoloPost(event);
        }
        return null;
    }
}
