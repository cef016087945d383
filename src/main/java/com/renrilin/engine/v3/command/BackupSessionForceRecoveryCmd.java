/*
 * Marks each backup session between one destination and its plans for recovery by writing the
 * RECOVER validation state to local storage. The plan network service supplies the plan UIDs for
 * the destination. Each UID is paired with the destination GUID into a session id. The session
 * state service confirms the session exists, and only then is the write made. The result is true
 * only when every plan had a session and every write reported success.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Optional;

public class BackupSessionForceRecoveryCmd extends ClientCmd<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(BackupSessionForceRecoveryCmd.class, "V3E::");

    @Inject private IPlanNetworkService planNetworkService;
    @Inject private BackupSessionStateService backupSessionStateService;
    @Inject private ILocalStorageService localStorageService;

    private final DestinationGuid destGuid;

    public BackupSessionForceRecoveryCmd(DestinationGuid destGuid) {
        this.destGuid = destGuid;
    }

    @Override
    public Boolean exec() throws CommandException {
        // Gather the results along the way, don't fail fast on the first
        // negative response
        boolean accumulatedResult = true;

        // If the destination has no plans, the loop body never runs and the command returns true.
        for (PlanUid planUid : planNetworkService.getPlanUidsForDestination(destGuid)) {
            BackupSessionId backupSessionId = new BackupSessionId(planUid, destGuid);
            Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(backupSessionId);
            if (backupSession.isPresent()) {
                log.debug("Forcing recovery state for backupsession={}", backupSessionId);
                boolean result = localStorageService.backupSessionDataPutValidationState(backupSessionId,
                        V3LocalStorage.BackupSessionDataRecord.ValidationState.RECOVER);
                // A failed write for one plan does not stop writes for later plans; for example,
                // results true, false, true leave the accumulated result false.
                accumulatedResult = accumulatedResult && result;
            } else {
                log.warn("Unable to force recovery state, unable to find backupsession={}", backupSessionId);
                // A missing session counts as a failure, but the loop still continues with the
                // remaining plans.
                accumulatedResult = false;
            }
        }

        return accumulatedResult;
    }
}
