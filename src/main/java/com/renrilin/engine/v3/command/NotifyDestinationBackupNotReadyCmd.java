/*
 * Announces that a destination is not ready to back up by posting one BackupV3NotReadyEvent on the
 * v3Engine event bus, carrying the destination and all its plan UIDs. On each exec call the
 * injected bus is wrapped in an AgentEventBus typed to engine events, and yoloPost sends the
 * event.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.BackupV3NotReadyEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Set;

public class NotifyDestinationBackupNotReadyCmd extends ClientCmd<Void> {

    @Inject private IPlanNetworkService planNetworkService;
    @Inject @Named("v3Engine") private EventBus injectedEngineEventBus;

    private final DestinationGuid destGuid;

    public NotifyDestinationBackupNotReadyCmd(DestinationGuid destination) {
        this.destGuid = destination;
    }

    @Override
    public Void exec() throws CommandException {
        AgentEventBus<IV3EngineEvent> engineEventBus = new AgentEventBus<>(injectedEngineEventBus);
        Set<PlanUid> planUids = planNetworkService.getPlanUidsForDestination(destGuid);
        // With no plans for the destination nothing is posted, so listeners never see an event
        // with an empty plan set.
        if (!planUids.isEmpty()) {
            BackupV3NotReadyEvent event = new BackupV3NotReadyEvent(destGuid, planUids);
            engineEventBus.yoloPost(event);
        }
        return null;
    }
}
