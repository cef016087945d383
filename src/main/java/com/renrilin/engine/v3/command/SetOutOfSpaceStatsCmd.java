/*
 * Passes out-of-space statistics for one destination straight to the backup session controller.
 * The command keeps no state beyond the two values it was built with.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Objects;

public class SetOutOfSpaceStatsCmd extends ClientCmd<Void> {

	@Inject private BackupSessionControllerService backupSessionControllerService;

	private final DestinationGuid destGuid;
	private final OutOfSpaceStats outOfSpaceStats;

	public SetOutOfSpaceStatsCmd(DestinationGuid destination, OutOfSpaceStats outOfSpaceStats) {
		// The destination must be non-null, but the stats are stored as given, null included.
		this.destGuid = Objects.requireNonNull(destination);
		this.outOfSpaceStats = outOfSpaceStats;
	}

	@Override
	public Void exec() throws CommandException {
		backupSessionControllerService.setOutOfSpaceStats(destGuid, outOfSpaceStats);
		return null;
	}
}
