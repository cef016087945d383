/*
 * Detects changes to backup exclusion patterns each time an AuthorizedEvent arrives, by comparing
 * SHA-256 checksums of the current pattern lists with checksums read from local storage. System
 * excludes are checked first, then host system excludes, then the user excludes of each known
 * plan. A change in either global list posts BackupGlobalExcludesChangedEvent and ends the pass,
 * while a user change posts BackupPlanExcludesChangedEvent for that plan only. The compare methods
 * return an ExcludesChangeResult, and an ERROR_DETERMINING_CHANGE result is only logged, so the
 * pass goes on as if nothing changed.
 */
package com.renrilin.engine.v3.settings;

import com.ixlatra.service.event.AuthorizedEvent;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.event.internal.BackupGlobalExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupPlanExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.localstorage.IEngineState;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbEngineState;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class V3ExcludesChangeDetector {

	private static final Logger log = LoggerFactory.getLogger(V3ExcludesChangeDetector.class, "V3E::");

	private final ILocalStorageService localStorageService;
	private final V3EngineSettingsService settingsService;
	private final AgentEventBus<IV3EngineEvent> engineEventBus;

	/**
	 * Outcome of one checksum comparison. Callers post an event only for EXCLUDES_CHANGED.
	 */
	public enum ExcludesChangeResult {
		EXCLUDES_CHANGED,
		EXCLUDES_UNCHANGED,
		ERROR_DETERMINING_CHANGE
	}

	public V3ExcludesChangeDetector(final ILocalStorageService localStorageService, final V3EngineSettingsService settingsService,
		final AgentEventBus<IV3EngineEvent> engineEventBus) {
		this.localStorageService = Objects.requireNonNull(localStorageService);
		this.settingsService = Objects.requireNonNull(settingsService);
		this.engineEventBus = Objects.requireNonNull(engineEventBus);
	}
	/**
	 * Every authorization triggers a full check of all exclusion lists.
	 */
	@Subscribe
	public void onAuthorizedEvent(final AuthorizedEvent event) {
		log.debug("Received AuthorizedEvent", event);
		this.checkExcludeChecksums();
	}

	/**
	 * Synchronized so that checks started by concurrent events run one after another.
	 */
	private synchronized void checkExcludeChecksums() {
		// Global system and host system excludes come from the default backup config set's rules.
		// Without those rules no check runs at all, user excludes included.
		final Optional<PathSelectionRules> psr = this.settingsService.getPathRulesForDefaultBackupConfigSet();
		if (psr.isEmpty()) {
			log.warn("No path selection rules for the default backup config preset, unable to process potential system & host system excludes changes.");
			return;
		}
		final PathSelectionRules defaultPathSelectionRules = psr.get();
		// check system excludes
		final IPatternList updatedSystemExcludes = defaultPathSelectionRules.getSystemExcludes();
		final boolean systemExcludesChanged = this.checkSystemExcludeChecksum(updatedSystemExcludes);
		// Returning here leaves host system and user excludes uncompared on this pass.
		if (systemExcludesChanged) {
			log.debug("Global system excludes have changed, no need to check for other exclusions changes.");
			return;
		}

		// check host system excludes
		final IPatternList updatedHostSystemExcludes = defaultPathSelectionRules.getHostSystemExcludes();
		final boolean hostSystemExcludesChanged = this.checkHostSystemExcludeChecksum(updatedHostSystemExcludes);
		if (hostSystemExcludesChanged) {
			log.debug("Global host system excludes have changed, no need to check for other exclusions changes.");
			return;
		}

		// check user excludes
		this.checkUserExcludeChecksums();
	}

	/**
	 * A plan with no path selection rules is skipped and the loop goes on with the next one. Each
	 * plan's result is handled on its own, so one plan's change posts one event for that plan.
	 */
	private void checkUserExcludeChecksums() {
		final Set<PlanUid> planUids = this.settingsService.getKnownPlanUids();
		for (final PlanUid planUid : planUids) {
			final Optional<PathSelectionRules> oPsr = settingsService.getPathSelectionRulesForPlanUid(planUid);
			if (oPsr.isEmpty()) {
				log.warn("Unable to process potential config changes. Path selection rules not present for planUid={}", planUid);
				continue;
			}
			final PathSelectionRules pathSelectionRules = oPsr.get();
			final ExcludesChangeResult result = this.compareUserExcludeChecksum(planUid, pathSelectionRules.getUserExcludes());
			switch (result) {
				case EXCLUDES_CHANGED:
					log.debug("Posting user excludes changed event for planUid={}", planUid);
					engineEventBus.yoloPost(new BackupPlanExcludesChangedEvent(planUid));
					break;
				case EXCLUDES_UNCHANGED:
					log.debug("User excludes unchanged for planUid={}", planUid);
					break;
				// An error is only logged. No event is posted, and the remaining plans are still
				// checked.
				case ERROR_DETERMINING_CHANGE:
					log.warn("Unable to determine if excludes changed for planUid={}", planUid);
					break;
			}
		}
	}

	/**
	 * Returns true only when an event was posted. Unchanged and error both return false, so an
	 * unreadable stored checksum lets the caller go on to the next list.
	 */
	private boolean checkSystemExcludeChecksum(final IPatternList updatedSystemExcludes) {
		final ExcludesChangeResult systemExcludesResult = this.compareSystemExcludeChecksum(updatedSystemExcludes);
		switch (systemExcludesResult) {
			case EXCLUDES_CHANGED:
				log.debug("Posting system excludes changed event");
				this.engineEventBus.yoloPost(new BackupGlobalExcludesChangedEvent());
				return true;
			case EXCLUDES_UNCHANGED:
				log.debug("System excludes unchanged");
				break;
			case ERROR_DETERMINING_CHANGE:
				log.warn("Unable to determine if system excludes changed.");
				break;
		}
		return false;
	}

	/**
	 * Same flow as checkSystemExcludeChecksum for host system excludes, and it posts the same
	 * global event type.
	 */
	private boolean checkHostSystemExcludeChecksum(final IPatternList updatedHostSystemExcludes) {
		final ExcludesChangeResult hostSystemExcludesResult = this.compareHostSystemExcludeChecksum(updatedHostSystemExcludes);
		switch (hostSystemExcludesResult) {
			case EXCLUDES_CHANGED:
				log.debug("Posting hostsystem excludes changed event");
				this.engineEventBus.yoloPost(new BackupGlobalExcludesChangedEvent());
				return true;
			case EXCLUDES_UNCHANGED:
				log.debug("Host system excludes unchanged");
				break;
			case ERROR_DETERMINING_CHANGE:
				log.warn("Unable to determine if host system excludes changed.");
				break;
		}
		return false;
	}

	ExcludesChangeResult compareUserExcludeChecksum(final PlanUid planUid, final IPatternList updatedUserExcludes) {
		Objects.requireNonNull(planUid);
		Objects.requireNonNull(updatedUserExcludes);
		final SHA256Value updatedChecksum = updatedUserExcludes.getSHA256Checksum();
		// The current checksum is handed to the storage lookup as its supplier. If storage reports
		// nothing present, a createNull checksum is compared instead.
		final SHA256Value previousChecksum = this.getPreviousUserExcludeChecksum(planUid, updatedChecksum);
		if (updatedChecksum.equals(previousChecksum)) {
			log.debug("User excludes checksums unchanged for planUid={}, checksum={}", planUid, previousChecksum);
			return ExcludesChangeResult.EXCLUDES_UNCHANGED;
		}
		log.info("Change in user excludes for planUid={} detected. Previous checksum={} updated checksum={}",
			planUid, previousChecksum, updatedChecksum);

		return ExcludesChangeResult.EXCLUDES_CHANGED;
	}

	ExcludesChangeResult compareSystemExcludeChecksum(final IPatternList updatedSystemExcludes) {
		Objects.requireNonNull(updatedSystemExcludes);
		// Both global compare methods read the stored hash data separately, so one pass can query
		// storage twice.
		final IEngineState.IExcludesHashData hashData = this.getPreviousGlobalExcludesHashData();
		// A null here means local storage reported an error, so no comparison is possible.
		if (hashData == null) {
			return ExcludesChangeResult.ERROR_DETERMINING_CHANGE;
		}
		final SHA256Value previousChecksum = hashData.getSystemExcludesHash();
		final SHA256Value updatedChecksum = updatedSystemExcludes.getSHA256Checksum();
		if (updatedChecksum.equals(previousChecksum)) {
			log.debug("System exclude checksums unchanged. checksum={}", previousChecksum);
			return ExcludesChangeResult.EXCLUDES_UNCHANGED;
		}
		log.info("Change in system excludes detected. Previous checksum={} updated checksum={}",
			previousChecksum, updatedChecksum);

		return ExcludesChangeResult.EXCLUDES_CHANGED;
	}

	ExcludesChangeResult compareHostSystemExcludeChecksum(final IPatternList updatedHostSystemExcludes) {
		Objects.requireNonNull(updatedHostSystemExcludes);
		final IEngineState.IExcludesHashData hashData = this.getPreviousGlobalExcludesHashData();
		if (hashData == null) {
			return ExcludesChangeResult.ERROR_DETERMINING_CHANGE;
		}
		final SHA256Value previousChecksum = hashData.getHostSystemExcludesHash();
		final SHA256Value updatedChecksum = updatedHostSystemExcludes.getSHA256Checksum();
		if (updatedChecksum.equals(previousChecksum)) {
			log.debug("Host system exclude checksums unchanged. checksum={}", previousChecksum);
			return ExcludesChangeResult.EXCLUDES_UNCHANGED;
		}
		log.info("Change in host system excludes detected. Previous checksum={} updated checksum={}",
			previousChecksum, updatedChecksum);

		return ExcludesChangeResult.EXCLUDES_CHANGED;
	}

	/**
	 * Builds hash data from the current default rules. With no default rules, both hashes are
	 * SHA256Value.createNull values. This method is passed as the supplier to the excludes data
	 * lookup.
	 */
	IEngineState.IExcludesHashData getCurrentExcludesHashData() {
		final Optional<PathSelectionRules> psr = this.settingsService.getPathRulesForDefaultBackupConfigSet();
		if (psr.isEmpty()) {
			log.info("No path selection rules for the default backup config, initializing empty exclusions checksum.");
			return new LevelDbEngineState.EngineExcludesHashData(SHA256Value.createNull(), SHA256Value.createNull());
		}
		return new LevelDbEngineState.EngineExcludesHashData(psr.get().getSystemExcludes().getSHA256Checksum(),
			psr.get().getHostSystemExcludes().getSHA256Checksum());
	}

	private IEngineState.IExcludesHashData getPreviousGlobalExcludesHashData() {
		// The lookup is given getCurrentExcludesHashData as a supplier.
		final LocalStorageResult<IEngineState.IExcludesHashData> result
			= this.localStorageService.engineStateExcludesDataGet(this::getCurrentExcludesHashData);
		if (result.isError()) {
			log.warn("Error retrieving excludes data: {}", result.getErrorCode());
			// Callers turn this null into ERROR_DETERMINING_CHANGE.
			return null;
		}
		final IEngineState.IExcludesHashData hashData;
		if (result.isPresent()) {
			hashData = result.get();
			log.debug("Found previous excludes hash data={}", hashData);
		} else {
			log.info("No previous excludes hash data found, creating empty hash data.");
			// When nothing is stored, a default-constructed EngineExcludesHashData is compared
			// against.
			hashData = new LevelDbEngineState.EngineExcludesHashData();
		}

		return hashData;
	}

	/**
	 * Returns null on a storage error, and a createNull checksum when no hash is stored for the
	 * plan.
	 */
	private SHA256Value getPreviousUserExcludeChecksum(final PlanUid planUid, final SHA256Value updatedChecksum) {
		final LocalStorageResult<SHA256Value> result = this.localStorageService
			.planDataGetUserExcludesHash(planUid, () -> updatedChecksum);
		if (result.isError()) {
			log.warn("Error retrieving user excludes data for planUid={} error={}", planUid, result.getErrorCode());
			return null;
		}
		final SHA256Value hash;
		if (result.isPresent()) {
			hash = result.get();
			log.debug("Found previous user exclude hash={} for planUid={}", hash, planUid);
		} else {
			log.info("No previous user exclude hash found for planUid={}, creating empty hash.", planUid);
			hash = SHA256Value.createNull();
		}
		return hash;
	}

}
