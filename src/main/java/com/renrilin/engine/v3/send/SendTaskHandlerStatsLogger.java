/*
 * Collects send-pipeline counters for one send task handler into its own stat aggregator group,
 * named from a fixed prefix plus an identifier. The constructor registers every stat with the
 * aggregator once. The queued, rejected, added-to-batch and batch-processed callbacks then push
 * values under those same names. Byte amounts are reported two ways: as megabytes using 1024 ×
 * 1024, and as megabit rates using base-10 units. The group's reporting interval comes from a
 * property that is read when the constructor runs.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.stats.C42Stat;
import com.renrilin.utils.stats.C42StatAggregator;

public class SendTaskHandlerStatsLogger implements ITaskHandlerStatsLogger {

    private static final String GROUP_PREFIX = "SndTsk-";
    private final C42StatAggregator stats = new C42StatAggregator();
    /**
     * Every update call passes this group name, so it must equal the name given to addGroup; it is
     * fixed in the constructor and never changes.
     */
    private final String statGroup;

    /**
     * These names are shared by the registration in the constructor and the update calls in the
     * callbacks, so both sides must use the same constant.
     */
    private interface Stat {
        String NUM_TASKS_REJECTED = "tasksRejected";
        String NUM_TASKS_QUEUED   = "tasksQueued";
        String NUM_TASKS_QUEUED_PER_SEC = "tasksQueued/s";
        String NUM_BYTES_QUEUED  = "MBQueued";
        String NUM_BYTES_QUEUED_PER_SEC = "MbQueued/s";
        String AVG_QUEUE_SIZE    = "MBAvgQueueSize";
        String MAX_QUEUE_SIZE    = "MBMaxObservedQueueSize";
        String NUM_TASKS_BATCHED = "tasksBatched";
        String NUM_TASKS_BATCHED_PER_SEC = "tasksBatched/s";
        String NUM_BYTES_BATCHED  = "MBBatched";
        String NUM_BYTES_BATCHED_PER_SEC = "MbBatched/s";
        String NUM_TASKS_PROCESSED   = "tasksProcessed";
        String NUM_TASKS_PROCESSED_PER_SEC = "tasksProcessed/s";
        String NUM_BYTES_PROCESSED  = "MBProcessed";
        String NUM_BYTES_PROCESSED_PER_SEC = "MbProcessed/s";
        String AVG_BATCHES_QUEUED = "avgBatchesQueued";
        String QUEUE_SIZE_CAP = "MBMaxAllowedQueueSize"; // fixed configured value
    }

    @PropertyContainer
    public static class Config {
        /**
         * Each logger reads this once, in its constructor, so a changed value only affects loggers
         * built afterwards. The default is 300000 ms; development and test clusters default to
         * 30000 ms.
         */
        @Property(name = "c42.engine.sendtaskhandler.stats.log.interval.ms", defaultValue = "300000", requiresRestart = true)
        @PropertyDefault(cluster = PropertyDefault.Cluster.DEV_AND_TEST, defaultValue = "30000")
        @PropertyDescription("Logging interval for the SendTaskHandler stats that show the overall engine processing rate.")
        static final LongProperty LogIterval = LongProperty.create();
    }

    SendTaskHandlerStatsLogger(String identifier, long queueSizeLimit) {
        // For identifier "A", the group is "SndTsk-A".
        statGroup = GROUP_PREFIX + identifier;
        stats.addGroup(statGroup, Config.LogIterval.getValueAsPrimitive(),
                C42Stat.sum(Stat.NUM_TASKS_QUEUED, 1),
                C42Stat.averageRate(Stat.NUM_TASKS_QUEUED_PER_SEC, 1000L),
                C42Stat.sum(Stat.NUM_BYTES_QUEUED),
                C42Stat.averageRate(Stat.NUM_BYTES_QUEUED_PER_SEC, 1000L),
                C42Stat.sum(Stat.NUM_TASKS_REJECTED, 1),
                C42Stat.sum(Stat.NUM_TASKS_BATCHED, 1),
                C42Stat.averageRate(Stat.NUM_TASKS_BATCHED_PER_SEC, 1000L),
                C42Stat.sum(Stat.NUM_BYTES_BATCHED),
                C42Stat.averageRate(Stat.NUM_BYTES_BATCHED_PER_SEC, 1000L),
                C42Stat.sum(Stat.NUM_TASKS_PROCESSED, 1),
                C42Stat.averageRate(Stat.NUM_TASKS_PROCESSED_PER_SEC, 1000L),
                C42Stat.sum(Stat.NUM_BYTES_PROCESSED),
                C42Stat.averageRate(Stat.NUM_BYTES_PROCESSED_PER_SEC, 1000L),
                C42Stat.averageSize(Stat.AVG_BATCHES_QUEUED, 100),
                C42Stat.averageSize(Stat.AVG_QUEUE_SIZE, 100),
                C42Stat.max(Stat.MAX_QUEUE_SIZE, 100),
                C42Stat.constant(Stat.QUEUE_SIZE_CAP, queueSizeLimit));
    }

    @Override
    public void onTaskQueued(AbstractSendTask task, int queueSize) {
        stats.update(statGroup, Stat.NUM_TASKS_QUEUED, 1);
        stats.update(statGroup, Stat.NUM_TASKS_QUEUED_PER_SEC, 1);
        // Here queueSize is treated as a byte count: 3145728 bytes gives 3.0 MB, and that value
        // feeds both the average and the maximum queue stats.
        final double queueSizeMB = (double) queueSize / 1024.0 / 1024.0;
        stats.update(statGroup, Stat.NUM_BYTES_QUEUED, task.size() / 1024.0 / 1024.0);
        // Dividing by 125000 gives megabits, since 1 Mb is 1,000,000 bits, or 125,000 bytes; a
        // 250000-byte task adds 2.0.
        stats.update(statGroup, Stat.NUM_BYTES_QUEUED_PER_SEC, task.size() / 125000.0); // Mb/s, base 10
        stats.update(statGroup, Stat.AVG_QUEUE_SIZE, queueSizeMB);
        stats.update(statGroup, Stat.MAX_QUEUE_SIZE, queueSizeMB);
    }

    @Override
    public void onTaskRejected(AbstractSendTask task) {
        stats.update(statGroup, Stat.NUM_TASKS_REJECTED, 1);
    }

    @Override
    public void onAddedToBatch(AbstractSendTask task) {
        stats.update(statGroup, Stat.NUM_TASKS_BATCHED, 1);
        stats.update(statGroup, Stat.NUM_TASKS_BATCHED_PER_SEC, 1);
        stats.update(statGroup, Stat.NUM_BYTES_BATCHED, task.size() / 1024.0 / 1024.0);
        stats.update(statGroup, Stat.NUM_BYTES_BATCHED_PER_SEC, task.size() / 125000.0); // Mb/s, base 10
    }

    @Override
    public void onBatchProcessed(long batchSizeInBytes, int queueSize) {
        // Adds 1 per call, so it counts processed batches whatever the number of tasks each batch
        // held.
        stats.update(statGroup, Stat.NUM_TASKS_PROCESSED, 1);
        stats.update(statGroup, Stat.NUM_TASKS_PROCESSED_PER_SEC, 1);
        stats.update(statGroup, Stat.NUM_BYTES_PROCESSED, batchSizeInBytes / 1024.0 / 1024.0);
        stats.update(statGroup, Stat.NUM_BYTES_PROCESSED_PER_SEC, batchSizeInBytes / 125000.0); // Mb/s, base 10
        // Here queueSize is recorded as given, without the MB conversion that onTaskQueued
        // applies.
        stats.update(statGroup, Stat.AVG_BATCHES_QUEUED, queueSize);
    }
}
