/*
 * Returns the set of plan UIDs that the plan network service associates with one destination, the
 * same lookup the notify, pause and recovery commands use to find the plans they act on.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Set;

public class GetPlanUidsByDestinationCmd extends ClientCmd<Set<PlanUid>> {

    @Inject private IPlanNetworkService planNetworkService;

    private final DestinationGuid destGuid;

    public GetPlanUidsByDestinationCmd(DestinationGuid destination) {
        destGuid = destination;
    }

    @Override
    public Set<PlanUid> exec() throws CommandException {
        return planNetworkService.getPlanUidsForDestination(destGuid);
    }
}
