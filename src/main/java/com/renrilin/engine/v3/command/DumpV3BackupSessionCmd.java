/*
 * Logs at info level every backup session that exists between any backup-type plan and one
 * destination. It lists all backup plan UIDs from the plan network service and builds a session id
 * for each with the destination. It then looks each id up in the session state service, silently
 * skipping plans without a session. It returns null as the Void result.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.plan.PlanType;
import com.google.inject.Inject;

import java.util.Objects;
import java.util.Optional;

public class DumpV3BackupSessionCmd extends ClientCmd<Void> {
    private static final Logger log = LoggerFactory.getLogger(DumpV3BackupSessionCmd.class);

    @Inject private BackupSessionStateService backupSessionStateService;
    @Inject private IPlanNetworkService planNetworkService;

    private final DestinationGuid dest;

    public DumpV3BackupSessionCmd(DestinationGuid dest) {
        // A null destination fails here with NullPointerException rather than later inside exec.
        this.dest = Objects.requireNonNull(dest);
    }

    @Override
    public Void exec() throws CommandException {


        var allPlans = planNetworkService.getAllPlanUids(PlanType.BACKUP);

        for (PlanUid planUid : allPlans) {
            var backupSessionId = new BackupSessionId(planUid, dest);
            Optional<BackupSession> session = backupSessionStateService.getBackupSession(backupSessionId);
            if (session.isPresent()) {
                log.info("{}", session.get());
            }
        }

        return null;
    }
}
