/*
 * Exposes backup operations as an injectable singleton service by forwarding nearly every call to
 * a BackupController supplied later through setBackupController, while startUp and shutDown only
 * log. Requests flow from setHighestPriorityRequestedBackup, which orders the requested backup
 * sets by configured priority, into requestForBackup. That method scans the controller's clients
 * and marks the first eligible one as the requested target through setRequestedBackupTarget.
 * isBackupTotallyComplete and the eligibility check share isFilesToBackup, which reads a client's
 * overall usage stats. Because the controller field starts null, setBackupController must run
 * before any delegating method.
 */
package com.renrilin.service.backup;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.Model;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.event.IListener;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.service.IUniversalService;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

@Singleton
public class BackupService extends AbstractIdleService implements IUniversalService, IBackupService {

	private static final Logger log = LoggerFactory.getLogger(BackupService.class, "BACKUP:: ");

	/**
	 * Read only by setHighestPriorityRequestedBackup, to reach the backup set priorities in the
	 * service configuration.
	 */
	private IServiceConfig serviceConfig;

	/**
	 * Null until setBackupController runs; every delegating method below dereferences it, so
	 * calling any of them earlier throws NullPointerException.
	 */
	private BackupController backupController;

	@Inject
	BackupService( IServiceConfig serviceConfig){
		this.serviceConfig = serviceConfig;
	}

	@Override
	protected void startUp() throws Exception {
		log.debug("STARTING");

		Stopwatch sw = Stopwatch.createStarted();
		log.info("STARTED Backup service in {}", sw);
	}

	@Override
	protected void shutDown() throws Exception {

		Stopwatch sw = Stopwatch.createStarted();

		log.info("STOPPED in {}", sw);
	}

	/**
	 * Sets the backup controller this service delegates to.
	 */
	@Deprecated
	public void setBackupController(BackupController backupController) {
		// Rejects null up front, so a missing controller fails here rather than at a later
		// delegated call.
		this.backupController = Objects.requireNonNull(backupController);
	}

	 /**
	  * backupSetIds is varargs, so a call that lists no ids passes an empty array on to the sets
	  * manager.
	  */
	 public void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
		backupController.getBackupSetsManager().rescan(checkForDeletes, scanNow, backupSetIds);
	 }

	 public void modelChanged(Model model) {
		backupController.modelChanged(model);
	 }

	@Override
	public IBackupServer getBackupServer(BackupId backupId) {
		return backupController.getBackupServer(backupId);
	}

	@Override
	public IBackupClient getBackupClient(long targetId) {
		return backupController.getBackupClient(targetId);
	}

	@Override
	public BackupManager getBackupManager() {
		return backupController;
	}

	@Override
	public IListener addBackupListener(IBackupListener listener) {
		return backupController.addBackupListener(listener);
	}

	@Override
	public void removeBackupListener(IListener listener) {
		backupController.removeBackupListener(listener);
	}

	@Override
	public void sendEvent(IBackupEvent event) {
		backupController.sendEvent(event);
	}

	@Override
	public PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException {
		return backupController.getPlanArchiveSpec(planUid);
	}

	/**
	 * Checks that no backup client has remaining or scheduled files to back up.
	 *
	 * @return true if we're totally done backing up.
	 */
	public boolean isBackupTotallyComplete() {
		// noneMatch returns true for an empty stream, so with no backup clients at all backup
		// counts as complete.
		return backupController.getBackupClients().stream().noneMatch(this::isFilesToBackup);
	}

	private boolean isFilesToBackup(IBackupClient client) {
		BackupUsageStats usageStats = client.getStats().getOverallUsageStats();
		// A client still has work if either counter is positive; only when both are zero is
		// nothing remaining or queued.
		return usageStats.getNumRemainingFilesToBackup() > 0 || usageStats.getNumScheduledFiles() > 0;
	}

	@Override
	public void clearRequestedBackupTarget(IBackupClient target, Long backupSetId) {
		backupController.clearRequestedBackupTarget(target, backupSetId);
	}

	@Override
	public void wakeupSelector(WakeupCode wakeupCode) {
		backupController.wakeupSelector(wakeupCode);
	}

	@Override
	public com.renrilin.backup.config.BackupConfig getConfig() {
		return backupController.getConfig();
	}

	@Override
	public List<IBackupClient> getBackupClients() {
		return backupController.getBackupClients();
	}

	@Override
	public void setRequestedBackupTarget(IBackupClient target, BackupSetId backupSetId) {
		// The controller takes the backup set id as a primitive, so the typed id is unwrapped
		// here.
		backupController.setRequestedBackupTarget(target, backupSetId.asPrimitive());
	}

	public boolean setHighestPriorityRequestedBackup(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetPairs) {

		com.renrilin.backup.config.BackupSetsConfigMap backupSets = serviceConfig.getConfig().serviceBackup.backup.backupSets;
		// Only the map's keys are ordered; each set's target guids are looked up again inside the
		// loop.
		List<BackupSetId> prioritizeBackupSets = backupSets.prioritizeBackupSets(backupSetTargetPairs.keySet()); //list of backupSetIds sorted by priority

		log.debug("setting highest priority requested backup. backupSetTargetPairs={}, prioritizedBackupSets={}" , backupSetTargetPairs, prioritizeBackupSets);

		//attempt to request a backup for the highest priority backupSet and one of the valid targets
		for(BackupSetId backupSetId : prioritizeBackupSets) {
			final Set<ComputerGuid> targetGuids = backupSetTargetPairs.get(backupSetId);
			boolean success = requestForBackup(backupSetId, targetGuids);
			if(success)
				return true;//successfully requested backup
			else
				log.trace("could not request backup for backup set and targets. backupSet={} targetComputers={}", backupSetId, targetGuids);
		}
		log.info("No backup requested. backupSetTargetPairs={}, prioritizedBackupSets={}" , backupSetTargetPairs, prioritizeBackupSets);
		// Reached when the map is empty or no backup set found an eligible client.
		return false;
	}

	/**
	 * Walks the controller's clients in list order through four filters, and the first client
	 * passing all of them becomes the requested target. For example, given this computer (not a
	 * child) followed by client B, which is authorized, has 3 remaining files and has its guid in
	 * targetGuids, the first is skipped and B is chosen.
	 */
	public boolean requestForBackup(BackupSetId backupSetId, Set<ComputerGuid> targetGuids) {
		final List<com.renrilin.backup.IBackupClient> targets = backupController.getBackupClients();
		log.trace("Searching for valid backup clients. targets={}", targets);
		for(com.renrilin.backup.IBackupClient target : targets) {

			// This computer is skipped unless it is a child client.
			if(target.isThisComputer() && !target.isChild()) {
				log.trace("Cannot request for backup. target is same as this computer. target={}", target);
				continue;
			}

			if(!target.isAuthorized()) {
				log.trace("Target is not authorized. target={}", target);
				continue;
			}

			if(!isFilesToBackup(target)) {
				log.trace("Target has no files to backup. target={}", target);
				continue;
			}

			//only consider targets in the target guids
			ComputerGuid computerGuid = ComputerGuid.of(target.getTargetId());
			if(!targetGuids.contains(computerGuid)) {
				log.trace("Not a valid target for backup set. target={} backupClients={}", target, targets);
				continue;
			}

			log.debug("Setting highest priority requested backup. backupSet={} targetComputer={}", backupSetId, target);
			setRequestedBackupTarget(target, backupSetId);
			return true;
		}
		// Also reached when the controller has no clients.
		log.debug("No valid targets provided for backup set. backupSet={}, targets={}", backupSetId, targetGuids);
		return false;
	}

	@Override
	public void flushScheduledFiles(long waitTime) {
		backupController.getBackupSetsManager().flushScheduledFiles(waitTime);
	}
}
