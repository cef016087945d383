/*
 * Works out the epoch-millisecond time at which a backup session should next run.
 * getNextScheduledTimestamp picks a base time by precedence: a paused session waits for its resume
 * time; a user request or a session that has never run goes as soon as possible; a last attempt
 * newer than the last completion retries after a delay; otherwise the plan's interval is added to
 * the last completion. Every base then passes through getNextAvailableTimestamp, which lifts it to
 * at least one second from now and moves it into the session's run window, keeping the lifted time
 * if the window cannot be parsed or yields no time.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.RunWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class BackupSessionScheduleUtil implements IBackupSessionScheduleUtil {

	@PropertyContainer
	public static class Config {

		/**
		 * Defaults to 300 seconds; since no restart is needed, the value is read through
		 * getMillis() at each retry.
		 */
		@Property(name = "v3.backup.session.schedule.error.delay.sec",defaultValue = "300",requiresRestart = false)
		@PropertyDescription(value = "The delay between retrying failed backups.")
		public static final TimeProperty RETRY_DELAY_DURATION = TimeProperty.create(TimeUnit.SECONDS);
	}

	private static final Logger log = LoggerFactory.getLogger(BackupSessionScheduleUtil.class, "V3E::");

	@Override
	public long getNextScheduledTimestamp(BackupSession session,
		BackupSessionControllerService controllerService) {
		session.getId();
		SessionStats stats = session.getSessionStats();
		long lastCompletedBackupTs = stats.getLastCompletedBackupTimestamp();
		long lastBackupTs = stats.getLastBackupTimestamp();

		// Paused backup
		if (session.isPaused()) {
			return getTimestampForPausedBackup(session);
		}

		if (session.isBackupRequested()) {
			log.trace("Backup requested by user");

			// Backup requested, run as soon as possible
			return getNextAvailableTimestamp(session);
		}
		// -1 marks a session that has no recorded backup attempt.
		if (lastBackupTs == -1) {
			log.trace("No last backup ts");

			// Backup has never run
			return getNextAvailableTimestamp(session);
		} else if (lastBackupTs > lastCompletedBackupTs) {
			log.trace("Last Backup failed");

			// Last backup failed
			return getNextAvailableTimestamp(session, Time.getNowInMillis() + Config.RETRY_DELAY_DURATION.getMillis().longValue());
		} else {
			// Backup completed last time
			return getNextRegularlyScheduledTimestamp(session, controllerService);
		}
	}

	@Override
	public long getNextAvailableTimestamp(BackupSession session, Long timestamp) {
		// Start schedule in 1 second from now.
		long futureBackupTs = Math.max(timestamp, Time.getNowInMillis() + 1000);
		RunWindow runWindow = session.getRunWindow();

		Optional<Date> dateOptional;
		try {
			// The run window gets the lifted time, so a past or zero timestamp never yields a run
			// time earlier than one second ahead of now.
			dateOptional = runWindow.getNextRunTime(new Date(futureBackupTs));
		} catch (ParseException e) {
			// we couldn't parse the window, try it out at the suggested time
			log.warn("Failed to parse RunWindow. Scheduling to run at {}. RunWindow={}", futureBackupTs, runWindow);
			return futureBackupTs;
		}

		if (!dateOptional.isPresent()) {
			// no windows specified so try it out at the suggested time
			log.warn("Run window is empty. Scheduling to run at {}. RunWindow={}", futureBackupTs, runWindow);
			return futureBackupTs;
		}

		long nextBackupTs = dateOptional.get().getTime();
		log.trace("nextBackupTimestamp adjusted to fit in run window. Scheduling at {}", nextBackupTs);

		return nextBackupTs;

	}

	@Override
	public long getNextAvailableTimestamp(BackupSession session) {
		// Passing 0 makes Math.max always choose now plus 1000 ms, leaving the run window as the
		// only thing that can push the time later.
		long timestamp = getNextAvailableTimestamp(session, 0l);

		log.debug("Scheduling immediately ts={} {}", timestamp, session.getId());

		return timestamp;
	}

	private long getTimestampForPausedBackup(BackupSession session) {
		long resumeTimestamp = session.getSessionStats().getResumeTimestamp();

		// Scheduled for after resume timestamp
		long nextBackupTs = getNextAvailableTimestamp(session, resumeTimestamp);

		log.debug("Backup paused. schedule after resume timestamp. ResumeTs={}, nextTs={}, {}", resumeTimestamp,
			nextBackupTs, session.getId());

		return nextBackupTs;
	}

	private long getNextRegularlyScheduledTimestamp(BackupSession session,
		BackupSessionControllerService controllerService) {
		BackupSessionId backupSessionId = session.getId();
		long lastCompletedBackupTs = session.getSessionStats().getLastCompletedBackupTimestamp();
		// The interval is looked up per plan; if completion plus interval is already past, the
		// time is lifted to one second from now.
		long backupIntervalMs = controllerService.getBackupInterval(backupSessionId.getPlanUid());

		// Scheduled for completion + interval
		long nextBackupTs = getNextAvailableTimestamp(session, lastCompletedBackupTs + backupIntervalMs);

		log.debug(
			"Completed successfully, schedule for next interval. lastCompletedBackupTs={}, backupIntervalMs={}, nextTs={}, {}",
			lastCompletedBackupTs, backupIntervalMs, nextBackupTs, backupSessionId);

		return nextBackupTs;
	}
}
