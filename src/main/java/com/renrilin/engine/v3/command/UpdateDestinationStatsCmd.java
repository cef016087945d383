/*
 * Pushes one archive size reported for a destination to the data pipe of each backup session bound
 * for it. A session is the pair of plan UID and destination, and every such plan gets the same
 * size value. If no plan targets the destination, nothing is updated.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Set;

public class UpdateDestinationStatsCmd extends ClientCmd<Void> {
	@Inject private IPlanNetworkService planNetworkService;
	@Inject private DataPipeService dataPipeService;
	private final DestinationGuid dest;
	private final long archiveSize;

	public UpdateDestinationStatsCmd(DestinationGuid dest, long archiveSize) {
		this.dest = Objects.requireNonNull(dest);
		// Stored without a range check, so zero or negative sizes reach the data pipe as they are.
		this.archiveSize = archiveSize;
	}

	@Override
	public Void exec() throws CommandException {
		Set<PlanUid> planUids = planNetworkService.getPlanUidsForDestination(dest);
		for (PlanUid planUid : planUids) {
			BackupSessionId backupSessionId = new BackupSessionId(planUid, dest);
			dataPipeService.updateArchiveSize(backupSessionId, archiveSize);
		}
		return null;
	}

}
