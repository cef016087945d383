package com.renrilin.service.backup;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.event.IListener;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;

import java.util.List;

/**
 * The backup entities, events and config that the backup service hands out from the backup
 * controller.
 */
public interface IBackupService {

	IBackupServer getBackupServer(BackupId backupId);

	IBackupClient getBackupClient(long targetId);

	BackupManager getBackupManager();

	IListener addBackupListener(IBackupListener listener);

	void removeBackupListener(IListener listener);

	void sendEvent(IBackupEvent event);

	PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException;

	void clearRequestedBackupTarget(IBackupClient target, Long backupSetId);

	void wakeupSelector(WakeupCode wakeupCode);

	BackupConfig getConfig();

	List<IBackupClient> getBackupClients();

	void setRequestedBackupTarget(IBackupClient target, BackupSetId backupSetId);

	void flushScheduledFiles(long waitTime);
}
