/*
 * Runs a one-time upgrade step that forces an immediate full file scan for each plan whose backup
 * set targets both ARCHIVE_V1 and ARCHIVE_V3 destinations. run calls V1V3Rescan, which returns
 * early when the upgrade flag is already set in the service model. Otherwise it sorts each backup
 * set's target computers into the two destination sets, collects the matching plan ids and asks
 * the file activity service to rescan them. Finally it records the flag so later runs skip the
 * work.
 */
package com.renrilin.engine.v3.fileactivity;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class FileActivityServiceUpgrader {
    private static final Logger log = LoggerFactory.getLogger(FileActivityServiceUpgrader.class, "V1-V3 Rescan:: ");
    /**
     * Upgrade flag key, built by appending the suffix directly to the simple class name; once this
     * key is stored in the service model, V1V3Rescan does nothing.
     */
    static final String RESCAN_V1V3_BACKUPSETS = FileActivityServiceUpgrader.class.getSimpleName() + "8.8.3";

    private IServiceModel serviceModel;
    private IFileActivityService fileActivityService;
    FileActivityServiceUpgrader(IServiceModel sm, IFileActivityService fas) {
        this.serviceModel = sm;
        this.fileActivityService = fas;
    }

    public void run() {
        // Make any upgrade checks and do the trigger flag here.
        V1V3Rescan();
    }

    private void V1V3Rescan() {
        if (serviceModel.isUpgradeFlag(RESCAN_V1V3_BACKUPSETS)) {
            log.debug("V1-V3 rescan not required");
            return;
        }
        final SocialNetworkModel snm = serviceModel.getSocialNetworkModel();

        // Determine all the ComputerGuid associated with each ArchiveType.
        Set<ComputerGuid> v1Destinations = snm.getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V1)).stream()
                                              .map(c -> ComputerGuid.of(c.getGuid()))
                                              .collect(Collectors.toSet());
        Set<ComputerGuid> v3Destinations = snm.getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3)).stream()
                                              .map(c -> ComputerGuid.of(c.getGuid()))
                                              .collect(Collectors.toSet());

        // Determine the plans that match the criteria.
        final List<PlanUid> plansToScan = new LinkedList<>();
        Set<BackupSetId> backupSetIds = snm.getBackupSetIds();
        bsloop: for (BackupSetId backupSetId: backupSetIds) {
            boolean hasV1Destination = false;
            boolean hasV3Destination = false;
            Set<ComputerGuid> computerGuids = snm.getBackupTargetComputersForBackupSetId(backupSetId);
            for (ComputerGuid computerGuid: computerGuids) {
                // A computer GUID found in both destination sets counts only as V1, because the V3
                // test sits in the else branch; a GUID in neither set is only logged and sets no
                // flag.
                if (v1Destinations.contains(computerGuid)) {
                    hasV1Destination = true;
                } else if (v3Destinations.contains(computerGuid)) {
                    hasV3Destination = true;
                } else {
                    log.warn("Unknown destination type in backup set. backupSetId={} computerGuid={}", backupSetId, computerGuid);
                }
                // Checked after each computer so that a backup set is settled as soon as both
                // kinds have been seen; continue bsloop then skips its remaining computers, so
                // each set adds at most one plan, and a set with no plan id adds nothing.
                if (hasV1Destination && hasV3Destination) {
                    log.info("Found backup set that needs scan.  backupSetId={}", backupSetId);
                    snm.getPlanUidForBackupSetId(backupSetId)
                       .ifPresent(planUid -> plansToScan.add(planUid));
                    continue bsloop;
                }
            }
        }

        // Force a scan per the plans.
        if (plansToScan.isEmpty()) {
            log.info("No plans found that need scanning");
        } else {
            for (PlanUid planUid: plansToScan) {
                log.info("Forcing scan for planUid={}", planUid);
                // The cast needs the concrete FileActivityService; any other implementation throws
                // ClassCastException here, before the upgrade flag below is recorded.
                FileActivityService fas = (FileActivityService)this.fileActivityService;
                fas.rescheduleFullScanImmediately(planUid, Optional.empty(), ScheduledScanReason.V1V3_RESCAN, Optional.empty());
            }
        }
        // Recorded even when no plan matched, so later calls return at the flag check instead of
        // searching again.
        serviceModel.addUpgradeFlag(RESCAN_V1V3_BACKUPSETS);
    }

}
