package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.PlanStatsV3UpdateEvent;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Applies file count and byte deltas to each interested plan's scan stats. It then posts a
 * throttled stats-update event per plan.
 */
public class FileActivityStatsUpdater {
    private static final Logger log = LoggerFactory.getLogger(FileActivityStatsUpdater.class, "V3E::");

    private final IPlanNetworkService planNetworkService;
    private final NotificationThrottle<PlanUid> planStatsEventNotifier;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;

    public FileActivityStatsUpdater(IPlanNetworkService planNetworkService,
                                    NotificationThrottle<PlanUid> planStatsEventNotifier,
                                    AgentEventBus<IV3EngineEvent> engineEventBus) {
        this.planNetworkService = Objects.requireNonNull(planNetworkService);
        this.planStatsEventNotifier = Objects.requireNonNull(planStatsEventNotifier);
        this.engineEventBus = Objects.requireNonNull(engineEventBus);
    }

    /**
     * A scanned file always counts as one more file and fileLength more bytes.
     */
    void updateScanStats(final Set<PlanUid> interestedPlans, final long fileLength) {
        // Update Stats per relevant plan
        final boolean isScanEvent = true;
        final int addNumFilesAdjustment = 1;
        final long addNumBytesAdjustment = fileLength;
        updateStats(interestedPlans, addNumFilesAdjustment, addNumBytesAdjustment, isScanEvent);
    }

    /**
     * Turns a watcher event into deltas. For example, MODIFIED from 100 to 250 bytes gives 0 files
     * and +150 bytes, and DELETED of a 100-byte file gives -1 file and -100 bytes.
     */
    void updateWatcherStats(final Set<PlanUid> interestedPlans, final FileActivityEventType eventType,
                                   final long originalFileLength, final long updatedFileLength) {
        int numFilesAdjustment = 0;
        long numBytesAdjustment = 0;

        switch (eventType) {
            case CREATED:
                // File was created. Increase the number of files and size. Don't care about modified time stamp.
                numFilesAdjustment = 1;
                numBytesAdjustment = updatedFileLength;
                break;
            case MODIFIED:
                // File was modified. Don't care about the number of files and the file size is the delta.
                numFilesAdjustment = 0;
                numBytesAdjustment = updatedFileLength - originalFileLength;
                break;
            case DELETED:
                // File was deleted. Decrease the number of files and the file size. Don't care about modified time stamp.
                numFilesAdjustment = -1;
                numBytesAdjustment = -originalFileLength;
                break;
            case UNCHANGED: // fall through
            case UNSUPPORTED: // fall through
            case TRANSIENT:
                log.debug("Not updating stats for event type={}", eventType);
                return;
            default:
                log.warn("Unable to update stats. Unexpected event type={}", eventType);
                return;
        }

        // Update Stats per relevant plan
        final boolean isScanEvent = false;
        updateStats(interestedPlans, numFilesAdjustment, numBytesAdjustment, isScanEvent);
    }

    /**
     * Plans with no PlanData are skipped silently. An empty set does nothing and posts no event.
     */
    private void updateStats(final Set<PlanUid> interestedPlans, final int numFilesAdjustment,
                             final long numBytesAdjustment, final boolean isScanEvent) {
        // Update Stats per relevant plan
        for (final PlanUid planUid : interestedPlans) {
            Optional<PlanData> plan = planNetworkService.getPlanData(planUid);

            if (plan.isPresent()) {
                ScanStats stats = plan.get().getScanStats();

                // While a scan is running, only the scanner adjusts stats. Watcher deltas are
                // dropped so the same file is not counted twice.
                if (stats.isScanning() && !isScanEvent) {
                    // If this is not a scan event skip updating the stats if we are scanning and allow the scanner to update stats.
                    log.trace("Skipping stats adjustment for realtime event during a scan. planUid={}", planUid);
                    continue;
                }

                log.debug("Updating stats for planUid={}, numFilesAdjustment={}, numBytesAdjustment={}, numFilesScanned={}", planUid, numFilesAdjustment, numBytesAdjustment, stats.getNumFilesScanned());
                stats.adjustNumFilesScanned(numFilesAdjustment);
                stats.adjustNumBytesScanned(numBytesAdjustment);

                // Notify listeners that stats are updated using a throttle to limit the number of events we generate.
                NotificationThrottle.Callback notifyCallback = () -> engineEventBus.yoloPost(new PlanStatsV3UpdateEvent(planUid));
                // Called only when stats actually changed. Skipped plans generate no event.
                planStatsEventNotifier.throttledNotify(planUid, notifyCallback);
            }
        }
    }


}
