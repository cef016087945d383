/*
 * Reconciles the service model with queued push restores: for each push restore job in the restore
 * queue that is neither completed nor canceled, it makes sure the job's target computer and a
 * usage linking the job's source to that computer are registered in the social model. An existing
 * computer is looked for first by node guid, then by destination guid, then by matching the
 * private authority's location. Only when none matches is the job's own computer added as a
 * special computer. The job's target id is then rewritten to the guid of whichever computer was
 * chosen, and execute reports whether anything was added or rewritten.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.TargetComputerUsagePlan;
import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.SecurePeerLocation;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

public class AddPushRestoreComputersCmd {
    private static final Logger log = LoggerFactory.getLogger(AddPushRestoreComputersCmd.class, "PUSH:: AddPushRestoreComputersCmd:: ");

    private final ServiceModel myModel;

    public AddPushRestoreComputersCmd(final ServiceModel myCompleteModel) {
        myModel = myCompleteModel;
    }

    /**
     * Returns true when at least one job caused a change. An exception stops the loop and is
     * logged, and the flag gathered from the jobs handled before it is still returned.
     */
    public boolean execute() {
        var notify = false;
        try {
            for (final RestoreJob job : myModel.getRestoreQueue().list()) {
                if (job instanceof PushRestoreJob && !job.isCompleted() && !job.isCanceled()) {
                    notify |= adjustPushRestore((PushRestoreJob) job);
                }
            }
        } catch (final Exception e) {
            log.warn("Problem adding push restore computers!", e);
        }
        return notify;
    }

    private boolean adjustPushRestore(final PushRestoreJob pushRestoreJob) {
        var notify = false;
        final var social = myModel.getSocial();
        final Computer newComputer = pushRestoreJob.getTargetComputer();
        // A match found by getExisting wins over the job's own computer, so the usage and the
        // target id below use the existing computer's guid.
        var computer = getExisting(newComputer);
        if (computer == null) {
            log.info("Adding special push restore computer. {}", newComputer);
            social.addSpecialComputer(newComputer);
            computer = newComputer;
            notify = true;
        }

        final var sourceGuid = pushRestoreJob.getSourceId();
        final var actualTargetGuid = computer.getGuid();
        // The usage is built and registered only when none exists for this source and target pair.
        // An existing usage is left as is, including its plans and archive type.
        var usage = social.getTargetComputerUsage(sourceGuid, actualTargetGuid);
        if (usage == null) {
            usage = new TargetComputerUsage(sourceGuid, actualTargetGuid);

            final Optional<PlanUid> planUid = pushRestoreJob.getPlanUid();
            if (planUid.isPresent()) {
                // Only the plan uid is set; the other two plan fields stay null.
                final var plan = new TargetComputerUsagePlan(planUid.get(), null, null);
                usage.setPlans(new TargetComputerUsagePlan[]{plan});
            }
            final ArchiveType archiveType = pushRestoreJob.getPushRestorePacket().getArchiveType();
            if (archiveType != null) {
                usage.setArchiveType(archiveType);
            }
            // The destination guid comes from the job's computer, not from the matched one.
            usage.setDestinationGuid(newComputer.getDestinationGuid());

            log.info("Adding special push restore usage. {}", usage);
            social.addSpecialTargetComputerUsage(usage);
            // The packet's hash strategy version is recorded for the source and target pair only
            // when the usage is newly added.
            HashStrategyHandler.setHashStrategyVersionForBackupId(new BackupId(sourceGuid, actualTargetGuid), pushRestoreJob.getPushRestorePacket().getHashStrategyVersion());
            notify = true;
        }

        // This points the job at the matched computer. For example, a job targeting 42 whose
        // computer matched existing guid 7 is overridden to 7 and reports a change.
        if (actualTargetGuid != pushRestoreJob.getTargetId()) {
            log.info("Overriding target guid. {}", pushRestoreJob);
            pushRestoreJob.overrideTargetId(actualTargetGuid);
            notify = true;
        }
        return notify;
    }

    @VisibleForTesting
    Computer getExisting(final Computer newComputer) {
        // Null guids skip their lookups. With no match at any step the method returns null, and
        // the caller then adds the new computer.
        final var origGuid = newComputer.getNodeGuid();
        final var destGuid = newComputer.getDestinationGuid();

        Computer match = null;
        final var social = myModel.getSocial();
        // try nodeGuid first
        if (origGuid != null) {
            match = social.getComputer(origGuid);
        }
        // then destination or location
        if (match == null && destGuid != null) {
            final var destMatch = social.getComputer(destGuid);
            if (destMatch != null) {
                // A destination hit counts only if its node guid equals the new computer's node
                // guid or its location equals the new one; a null origGuid makes the first test
                // false.
                final var nodeGuidMatch = destMatch.getNodeGuid() != null && destMatch.getNodeGuid().equals(origGuid);
                final var locationMatch = destMatch.getLocation().equals(newComputer.getLocation());
                if (nodeGuidMatch || locationMatch) {
                    match = destMatch;
                }
            }
        }

        // otherwise fall back to the private authority when its address, port and transport key
        // match the new computer's location
        if (match == null) {
            final var authorityComp = myModel.getSocial().getPrivateAuthority();
            if (authorityComp != null) {
                final SecurePeerLocation authLocation = authorityComp.getLocation();
                final SecurePeerLocation newCompLocation = newComputer.getLocation();
                if (authLocation != null && authLocation.getAddress() != null &&
                    authLocation.getTransportPublicKey() != null &&
                    newCompLocation != null && authLocation.getAddress().equals(newCompLocation.getAddress()) &&
                    authLocation.getPort() == newCompLocation.getPort() &&
                    authLocation.getTransportPublicKey().equals(newCompLocation.getTransportPublicKey())) {
                    match = authorityComp;
                }
            }
        }
        return match;
    }
}
