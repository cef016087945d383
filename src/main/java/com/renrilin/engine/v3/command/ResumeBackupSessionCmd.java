/*
 * Schedules backup sessions to run at once for one destination. It does this either for the single
 * plan behind a given backup set or for every plan that sends to that destination. A session is
 * identified by the pair of plan UID and destination, and each one is passed to the session
 * controller with an empty optional as the second argument. Whether the backup set id is present
 * picks the branch that exec takes.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Optional;

public class ResumeBackupSessionCmd extends ClientCmd<Void> {

	private static final Logger log = LoggerFactory.getLogger(ResumeBackupSessionCmd.class, "V3E::");

	@Inject private IPlanNetworkService planNetworkService;

	@Inject private BackupSessionControllerService backupSessionControllerService;

	/**
	 * Present only when built with the two-argument constructor; empty means all plans for the
	 * destination.
	 */
	private final Optional<BackupSetId> backupSetId;

	private final DestinationGuid destination;

	public ResumeBackupSessionCmd(BackupSetId backupSetId, DestinationGuid destination) {
		// Optional.of throws NullPointerException on a null id, so a null backup set is rejected
		// rather than treated as all plans.
		this.backupSetId = Optional.of(backupSetId);
		this.destination = Objects.requireNonNull(destination);
	}

	public ResumeBackupSessionCmd(DestinationGuid destination) {
		this.backupSetId = Optional.empty();
		this.destination = Objects.requireNonNull(destination);
	}

	@Override
	public Void exec() throws CommandException {
		if (backupSetId.isPresent()) { // for a single backupset
			Optional<PlanUid> planUid = planNetworkService.getPlanUidForBackupSetId(backupSetId.get());
			if (planUid.isPresent()) {
				BackupSessionId backupSessionId = new BackupSessionId(planUid.get(), destination);
				backupSessionControllerService.scheduleNow(backupSessionId, Optional.empty());
			} else {
				// An unknown backup set is only logged: nothing is scheduled and no exception is
				// thrown.
				log.info("Plan not found for backupSetId={}", backupSetId.get());
			}

		} else { // for all plans going to this destination
			// If no plan targets the destination, the loop schedules nothing.
			for (PlanUid planUid : planNetworkService.getPlanUidsForDestination(destination)) {
				BackupSessionId backupSessionId = new BackupSessionId(planUid, destination);
				backupSessionControllerService.scheduleNow(backupSessionId, Optional.empty());
			}
		}

		return null;
	}

}
