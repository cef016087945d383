/*
 * Copies the locally held scan statistics of each backup-type plan into the scan proxy, keyed by
 * that plan's backup set, and reports whether every plan could be copied. For each plan UID it
 * looks up the plan data and the backup set id from the plan network service. Only when both exist
 * does it build a ScanStatsV3 and hand it to the proxy. A plan missing either one is logged and
 * turns the result false, but the loop goes on with the remaining plans.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.backup.IScanProxy;
import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.plan.PlanType;
import com.google.inject.Inject;

import java.util.Optional;
import java.util.Set;

public class PopulateV3ScanStatsCmd extends ClientCmd<Boolean> {

	private static final Logger log = LoggerFactory.getLogger(PopulateV3ScanStatsCmd.class);

	@Inject private IPlanNetworkService planNetworkService;

	private final IScanProxy scanProxy;

	public PopulateV3ScanStatsCmd(IScanProxy scanProxy) {
		this.scanProxy = scanProxy;
	}

	@Override
	public Boolean exec() throws CommandException {
		// Starts true, so an empty set of plans yields true.
		Boolean allPlansSucceeded = true;
		Set<PlanUid> allPlans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
		for (PlanUid planUid : allPlans) {
			Optional<PlanData> planData = planNetworkService.getPlanData(planUid);
			if (planData.isPresent()) {
				Optional<BackupSetId> oBsId = planNetworkService.getBackupSetIdForPlanUid(planUid);
				if (oBsId.isPresent()) {
					ScanStats scanStats = planData.get().getScanStats();
					// Every field is copied unchanged from the plan's ScanStats, and the same
					// backup set id serves both inside the record and as the proxy key.
					ScanStatsV3 ssv3 = new ScanStatsV3(
							oBsId.get(),
							scanStats.isScanning(),
							scanStats.getNumFilesScanned(),
							scanStats.getNumBytesScanned(),
							scanStats.getLastScanSucceededTs(),
							scanStats.getLastScanDuration());
					scanProxy.setV3ScanStats(oBsId.get(), ssv3);
				} else {
					allPlansSucceeded = false;
					log.warn("BackupSet not found for plan {}", planUid);
				}

			} else {
				allPlansSucceeded = false;
				log.warn("Plan Data not found for Plan {} ", planUid);
			}
		}
		return allPlansSucceeded;

	}

}
