/*
 * Periodically compares the backup status computed by the controller with the status last stored
 * in configuration. On a difference it replaces the backup alerts, stores the new status, saves
 * config and model, then notifies alert observers and pushes fresh backup stats to the UI. A
 * non-blocking lock keeps overlapping checks from running together.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.text.MessageFormat;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Check to see if the backup status has changed to WARNING or SEVERE, and if so, raise alerts. On any status
 * change the existing backup alerts are removed first.
 */
public class BackupStatusCheck implements ISystemCheck {
	private static final Logger log = LoggerFactory.getLogger(BackupStatusCheck.class);

	private final BackupController backup;
	private final CPService app;
	/**
	 * 6 hours = 21,600,000 ms; the product fits in an int before widening to long.
	 */
	private final long delay = 1000 * 60 * 60 * 6;// 6 hours
	private final transient ReentrantLock lock = new ReentrantLock();

	public BackupStatusCheck(BackupController backupController, CPService app) {
		this.backup = backupController;
		this.app = app;
	}

	@Override
	public synchronized long getDelay() {
		return delay;
	}

	@Override
	public boolean performCheck() {
		// tryLock rather than lock: a check arriving while another runs is skipped, not queued,
		// and still reports success.
		boolean locked = lock.tryLock();
		if (!locked) {
			if (log.isTraceEnabled()) {
				log.trace("BackupStatusCheck, SKIP - already locked");
			}
			return true;
		}

		try {
	        ServiceModel sm = app.getModel();
	        ServiceBackupConfig config = app.getConfig().serviceBackup;

    		CPRule.BackupStatus configStatus = config.backupStatus.get();
    		CPRule.BackupStatus currentStatus = backup.determineCurrentBackupStatus();

    		if (log.isTraceEnabled()) {
    			log.trace(MessageFormat.format("{0} (current={1}, config={2})", getClass().getSimpleName(), currentStatus, configStatus));
    		}

    		long lastBackupTime = backup.getLastBackupTimestamp();

    		// Equal statuses leave alerts and config untouched, so work happens only when the
    		// status changes.
    		if (currentStatus != configStatus) {
    	        // remove the alerts, they're going to be changed
	            AlertModel alerts = sm.getAlerts();
	            // Both alert kinds are removed first so at most one backup alert remains; a status
	            // other than WARNING or SEVERE ends with none.
	            alerts.remove(BackupWarningAlert.GUID);
	            alerts.remove(BackupSevereAlert.GUID);

    		    config.backupStatus.set(currentStatus);

    			IAlert alert = null;
    			if (currentStatus.equals(CPRule.BackupStatus.WARNING)) {
    				alert = new BackupWarningAlert(lastBackupTime);
    			} else if (currentStatus.equals(CPRule.BackupStatus.SEVERE)) {
    				alert = new BackupSevereAlert(lastBackupTime);
    			}
    			if (alert != null) {
    			    alerts.addReplace(alert);
    			}

    	        // Config and model are saved before observers and the UI are notified.
    	        app.saveConfig();
    			sm.save();

    			alerts.notifyObservers();
    			backup.getApp().getUI().sendBackupStatsSummary();
    			app.getUI().sendAllBackupStats();

    			log.info("BackupStatusCheck changed to " + currentStatus);
    		}
		} finally {
			// Released in finally so an exception does not leave every later check skipping.
			lock.unlock();
		}

		return true;
	}

}
