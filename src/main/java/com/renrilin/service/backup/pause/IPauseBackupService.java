/*
 * Declares the operations for pausing and resuming backups, addressed by backup set, plan,
 * destination, backup set and destination pairs, or everything at once. Each returns a
 * PauseBackupResult, so callers check its error before reading its value; the allowed checks carry
 * a Boolean and the pause and resume operations carry a set of BackupSetId.
 */
package com.renrilin.service.backup.pause;

import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

public interface IPauseBackupService {

	PauseBackupResult<Boolean> isPauseBackupAllowed(final BackupSetId backupSetId);

	PauseBackupResult<Boolean> isPausePlanAllowed(final PlanUid planUid);

	Set<BackupSetType> getPauseBackupTypesAllowed();

	/**
	 * Each pause target has an overload without a duration and one taking a long duration, while
	 * getDefaultDuration returns a Duration.
	 */
	PauseBackupResult<Set<BackupSetId>> pauseAllBackups();

	PauseBackupResult<Set<BackupSetId>> pauseAllBackups(long duration);

	PauseBackupResult<Set<BackupSetId>> pauseBackupSet(final BackupSetId backupSetId);

	PauseBackupResult<Set<BackupSetId>> pauseBackupSet(final BackupSetId backupSetId, long duration);

	/**
	 * Each backup set maps to the destinations it is paired with, so one call covers several sets.
	 */
	PauseBackupResult<Set<BackupSetId>> pauseBackupSetDestinationPairs(Map<BackupSetId, Set<DestinationGuid>> backupSetDestinationPairs);

	PauseBackupResult<Set<BackupSetId>> pauseBackupForPlan(final PlanUid planUid);

	PauseBackupResult<Set<BackupSetId>> pauseBackupForPlan(final PlanUid planUid, long duration);

	PauseBackupResult<Set<BackupSetId>> pauseBackupsForDestination(final DestinationGuid destinationGuid);

	PauseBackupResult<Set<BackupSetId>> pauseBackupsForDestination(final DestinationGuid destinationGuid, long duration);

	PauseBackupResult<Set<BackupSetId>> resumeAllBackups();

	PauseBackupResult<Set<BackupSetId>> forceResumeAllBackups();

	PauseBackupResult<Set<BackupSetId>> resumeBackupsForBackupSet(final BackupSetId backupSetId);

	PauseBackupResult<Set<BackupSetId>> resumeBackupForBackupSetAndDestination(final BackupSetId backupSetId, final DestinationGuid destinationGuid);

	PauseBackupResult<Set<BackupSetId>> resumeBackupForBackupSetDestinationPairs(Map<BackupSetId, Set<DestinationGuid>> backupSetDestinationPairs);

	PauseBackupResult<Set<BackupSetId>> resumeBackupsForPlan(final PlanUid planUid);

	PauseBackupResult<Set<BackupSetId>> resumeBackupsForDestination(final DestinationGuid destinationGuid);


	Duration getDefaultDuration();
}
