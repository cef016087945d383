/*
 * Builds the validation workers for a backup session, each one handed the single
 * ValidationMessenger stored here. The field is read when each worker is built, so setMessenger
 * must run before any getter. Two getters look up the PlanArchiveSpec by the session's plan uid,
 * and getRecoveryHandler takes the spec from its caller.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.IFileActivityService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;

public class ValidationJobFactory {

	private ValidationMessenger messenger;
	private IPlanArchiveSpecProvider planArchiveSpecProvider;

	ValidationJobFactory(IPlanArchiveSpecProvider planArchiveSpecProvider) {
		this.planArchiveSpecProvider = planArchiveSpecProvider;
	}

	/**
	 * Affects only workers built after this call; workers made earlier keep the messenger they
	 * were given.
	 */
	void setMessenger(ValidationMessenger messenger) {
		this.messenger = messenger;
	}

	FileChainReconciler getReconciler(BackupSession backupSession, ILocalStorageService localStorage, RemotePeer peer,
		V3EngineSettingsService settingsService) {
		return new FileChainReconciler(backupSession, localStorage, peer, messenger, settingsService);
	}

	ReconciliationStateClearJob getStateClearJob(BackupSessionId backupSessionId, ILocalStorageService localStorage,
		RemotePeer peer) {
		return new ReconciliationStateClearJob(backupSessionId, localStorage, peer, messenger);
	}

	MaintRemovedItemsProcessor getMaintRemovedItemsProcessor(BackupSession backupSession, ILocalStorageService localStorage,
		IFileActivityService fileActivityService, PathSelectionRules pathSelectionRules, RemotePeer peer)
		throws InvalidPlanArchiveSpecException {

		// The lookup uses the plan uid inside the session id. A bad spec reaches the caller as
		// InvalidPlanArchiveSpecException, and no processor is built.
		PlanArchiveSpec planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(backupSession.getId().getPlanUid());

		return new MaintRemovedItemsProcessor(backupSession, planArchiveSpec, localStorage, fileActivityService,
			pathSelectionRules, peer, messenger);
	}

	RecoveryHandler getRecoveryHandler(BackupSession backupSession, ILocalStorageService localStorage,
		PlanArchiveSpec planArchiveSpec, RemotePeer peer, ServerValidationState serverValidationState,
		PathSelectionRules pathSelectionRules) {
		// Goes through the public constructor, so the handler makes its own DataDecryptor. If
		// pathSelectionRules is null, pruned versions never get an exclusion tag.
		return new RecoveryHandler(backupSession, localStorage, planArchiveSpec, peer, messenger, serverValidationState,
			pathSelectionRules);
	}

	DeletedItemExcludeProcessor getDeletedItemExcludeProcessor(BackupSession backupSession, RemotePeer peer,
		V3EngineSettingsService settingsService) throws InvalidPlanArchiveSpecException {
		PlanArchiveSpec planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(backupSession.getId().getPlanUid());
		// Only the spec's cipher pair is passed on, not the whole spec.
		return new DeletedItemExcludeProcessor(messenger, backupSession, peer, planArchiveSpec.getCipherPair(), settingsService);
	}

}
