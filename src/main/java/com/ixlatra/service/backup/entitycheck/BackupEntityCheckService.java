/*
 * A Guava idle service that owns a scheduled executor and runs a fresh BackupEntityCheck for a
 * BackupController at a fixed delay. addCheck runs the first pass at once and each later one the
 * given delay after the previous finishes. removeCheck cancels without interrupting a running
 * pass, while shutDown cancels with interruption and shuts the executor down. Only the future from
 * the most recent addCheck is kept for removeCheck and shutDown.
 */
package com.ixlatra.service.backup.entitycheck;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class BackupEntityCheckService extends AbstractIdleService {

    private static final Logger log = LoggerFactory.getLogger(BackupEntityCheckService.class);

    @PropertyContainer
    public static class Config {

        /**
         * Read only when the default executor is built, so a change needs a restart.
         */
        @Property(
                name = "c42.backupEntityCheckService.executor.threadPoolSize",
                defaultValue = "1",
                requiresRestart = true)
        @PropertyDescription(
                "Number of threads avalible for performing backup entity checks.")
        public static final IntProperty THREAD_POOL_SIZE = IntProperty.create();

        @Property(
                name = "c42.backupEntityCheckService.check.frequency",
                defaultValue = "1",
                requiresRestart = true)
        @PropertyDescription(
                "The frequency (in minutes) at which stats will be sent to the authority.")
        public static final TimeProperty CHECK_FREQUENCY = TimeProperty.create(TimeUnit.MINUTES);
    }

    /**
     * Evaluated once per no-arg construction, so each such instance gets its own pool of daemon
     * threads named BackupEntityCheckService-0, -1 and so on.
     */
    private static final Supplier<ScheduledExecutorService> DEFAULT_EXECUTOR = () -> Executors
            .newScheduledThreadPool(
                    Config.THREAD_POOL_SIZE.getValue().intValue(),
                    new ThreadFactoryBuilder()
                            .setNameFormat("BackupEntityCheckService-%d")
                            .setDaemon(true)
                            .build());

    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    /**
     * shutDown also shuts this executor down, so it should not be shared with work that must
     * outlive the service.
     */
    public BackupEntityCheckService(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public BackupEntityCheckService() {
        this(DEFAULT_EXECUTOR.get());
    }

    @Override
    public void startUp() throws Exception {
        log.debug("BackupEntityCheckService started");
    }

    @Override
    public void shutDown() throws Exception {
        if (future != null) {
            future.cancel(true);
        }
        executor.shutdown();
        log.debug("BackupEntityCheckService shutdown");
    }

    public void addCheck(final BackupController backup, long checkFrequency, TimeUnit unit) {
        // With an initial delay of 0 the first pass starts immediately. BackupEntityCheck catches
        // Throwable itself, so a failing pass does not end the schedule.
        future = executor.scheduleWithFixedDelay(() -> performCheck(backup), 0, checkFrequency, unit);
        log.debug("Successfully added check. BackupController={}", backup);
    }

    public void performCheck(final BackupController backup) {
        final Stopwatch stopwatch = new Stopwatch();
        log.debug("Performing backupEntityCheck. BackupController={}", backup);
        // A new instance per run sets lastCheckTimestamp to this run's start, so wasAsleep
        // measures only this run's elapsed time.
        new BackupEntityCheck(backup).performCheck();
        stopwatch.stop();
        if (log.isDebugEnabled()) {
            log.debug("BackupEntityCheck took {}", Time.getElapsedTimeString(stopwatch.getElapsed()));
        }
    }

    public void removeCheck() {
        // Null until addCheck has been called.
        if (future == null) {
            log.warn("Failed to cancel BackupEntityCheck, ScheduledFuture is null.");
            return;
        }
        // Passing false lets a pass already running finish; the call returns false when the task
        // was already cancelled, for example by shutDown.
        boolean success = future.cancel(false);
        if (!success) {
            log.warn("Failed to cancel BackupEntityCheck");
            return;
        }
        log.debug("Successfully removed check");
    }
}
