/*
 * Task handler bound to a single destination peer. The destination GUID, taken from the sender's
 * target peer, names the threads and selects the data pipe to reset after a failure. Queue and
 * batch limits come from restart-only properties, and traffic-shaping events can lower the batch
 * byte cap at run time. Each ready batch is aggregated into one delivery batch and sent. After
 * that, either every transaction in the batch is failed and the pipe reset, or observers are
 * notified and the completing transactions are marked complete.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.batcher.IBatch;
import com.renrilin.batcher.TimedBatcher;
import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datapipe.IDataPipeObserver;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.V3TrafficShapingEvent;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.engine.v3.messages.FileVersionInfo;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.BinaryByteUnit;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageRuntimeException;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.queue.BlockingQueueWorker;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

/**
 * This class acts as a central point for receiving data streaming requests and {@link AbstractSendTask}s worth of data.
 * {@link AbstractSendTask}s are queued and sent in batches to the destination via the {@link SendTaskMessageSender}.
 * This class handles getting those batches to transmit safely via its own internal {@link BlockingRelativeSizedQueue} and
 * {@link BlockingQueueWorker}. On creation, it will construct and start that background queue worker.
 */
public class SendTaskHandler extends AbstractTaskHandler {
    @PropertyContainer
    public static class Config {
        /**
         * Given in MB and turned into bytes by maxQueueSize; the default is 15, or 5 in dev and
         * test clusters.
         */
        @Property(name = "c42.engine.sendtaskhandler.queue.size", defaultValue = "15", requiresRestart = true)
        @PropertyDefault(cluster = PropertyDefault.Cluster.DEV_AND_TEST, defaultValue = "5")
        @PropertyDescription(
                "Size of incoming task queue, measured by the size of the tasks in bytes, defined in MB")
        static final IntProperty MAX_QUEUE_SIZE_MB = IntProperty.create();

        @Property(name = "c42.engine.sendtaskhandler.batch.delay", defaultValue = "500",
                requiresRestart = true)
        @PropertyDescription("Maximum amount of time, in milliseconds, to wait for a batch to fill before submitting.")
        static final IntProperty MAX_BATCH_DELAY_MS = IntProperty.create();

        /**
         * Also the upper bound used by updateMessageSize: throttling can only lower the batch size
         * from this value.
         */
        @Property(name = "c42.engine.sendtaskhandler.batch.size", defaultValue = "600000", requiresRestart = true)
        @PropertyDescription(
                "Maximum size of batch in bytes, measured by size of tasks in the batch.  The actual batch size may be slightly larger due to headers and metadata or smaller due to other settings.")
        static final IntProperty MAX_BATCH_SIZE = IntProperty.create();

        @Property(name = "c42.engine.sendtaskhandler.batch.numitems", defaultValue = "75", requiresRestart = true)
        @PropertyDescription("Maximum size of batch in number of items")
        static final IntProperty MAX_BATCH_NUM_ITEMS = IntProperty.create();
    }

    private static Logger log = LoggerFactory.getLogger(SendTaskHandler.class, "V3E::");
    /**
     * This same concurrent set is handed to SendTaskBatchHandler, so observers added or removed
     * later affect the following batches without rebuilding the batcher.
     */
    private final Set<IDataPipeObserver> observers = Sets.newConcurrentHashSet();
    private final DataPipeService dataPipeService;
    private final SendTaskMessageSender sender;
    private final DestinationGuid destGuid;

    /**
     * Every field must be assigned before init(), because init calls the overrides below, which
     * read destGuid, sender and observers.
     */
    public SendTaskHandler(DataPipeService dataPipeService,
            SendTaskMessageSender sender,
            AgentEventBus<IV3EngineEvent> engineEventBus) {
        super(engineEventBus);
        this.dataPipeService = Objects.requireNonNull(dataPipeService);
        this.sender = Objects.requireNonNull(sender);

        this.destGuid = DestinationGuid.of(sender.getTargetPeer()
            .getGuid());

        init();
    }

    @Override
    protected ThreadFactory newThreadFactory(long id) {
        return new TaskHandlerThreadFactory(destGuid + "-" + id);
    }

    @Override
    protected BlockingQueueWorker<AbstractSendTask> initQueueWorker(long id) {
        return new TaskQueueWorker(SendTaskHandler.class.getSimpleName() + "-" + destGuid + "-" + id,
            queue,
            batcher,
            stats);
    }

    @Override
    protected TimedBatcher.BatchCallback<AbstractSendTask> getBatchHandler() {
        return new SendTaskBatchHandler(batcherExecutor, sender, stats, observers);
    }

    @Override
    public void resetHandler() {
        this.dataPipeService.resetDataPipe(destGuid);
    }

    @Override
    protected String identifier() {
        return String.valueOf(destGuid);
    }

    @Override
    protected long maxQueueSize() {
        // Turns the MB property into the byte count the sized queue is bounded by.
        return BinaryByteUnit.MEGABYTE.asBytes(Config.MAX_QUEUE_SIZE_MB.getValueAsPrimitive()).longValue();
    }

    @Override
    protected long maxBatchDelay() {
        return Config.MAX_BATCH_DELAY_MS.getValueAsPrimitive();
    }

    @Override
    protected int maxBatchSize() {
        return Config.MAX_BATCH_SIZE.getValueAsPrimitive();
    }

    @Override
    protected int maxBatchNumItems() {
        return Config.MAX_BATCH_NUM_ITEMS.getValueAsPrimitive();
    }

    public void registerObserver(IDataPipeObserver o) {
        observers.add(o);
    }

    public void unregisterObserver(IDataPipeObserver o) {
        observers.remove(o);
    }

    public RemotePeer getTargetPeer() {
        return sender.getTargetPeer();
    }

    /**
     * A throttle of 0 restores the configured maximum. Otherwise the cap is the smaller of the
     * throttle and that maximum: with the default 600000, a throttle of 250000 gives 250000 and
     * one of 2000000 gives 600000. Taking the minimum before the int cast keeps large long
     * throttles in int range.
     */
    public void updateMessageSize(long bytePerSecondNetworkThrottle) {
        int maxSize = Config.MAX_BATCH_SIZE.getValueAsPrimitive();
        if (bytePerSecondNetworkThrottle == 0) {
            batcher.setMaxBatchSize(maxSize);
            return;
        }

        // cap the batch size at the throttled bytes per second
        batcher.setMaxBatchSize((int) Math.min(bytePerSecondNetworkThrottle, maxSize));
    }

    /**
     * Delivered by the engine event bus once initEventBus has registered this handler.
     */
    @Subscribe
    public void handleEvent(V3TrafficShapingEvent event) {
        updateMessageSize(event.getBytesPerSecond());
    }

    @VisibleForTesting
    int getQueueSize() {
        return queue.size();
    }


    /**
     * Inner class, so it reaches the outer handler's dataPipeService, destGuid and tear-down flag
     * directly.
     */
    class SendTaskBatchHandler implements com.renrilin.batcher.TimedBatcher.BatchCallback<AbstractSendTask> {
        private final BlockingScheduledThreadPoolExecutor batchQueue;
        private final SendTaskMessageSender sender;
        private final ITaskHandlerStatsLogger stats;

        private final Set<IDataPipeObserver> observers;


        SendTaskBatchHandler(BlockingScheduledThreadPoolExecutor batchQueue,
                SendTaskMessageSender sender,
                ITaskHandlerStatsLogger stats,
                final Set<IDataPipeObserver> observers) {
            this.batchQueue = batchQueue;
            this.sender = sender;
            this.stats = stats;
            this.observers = observers;
        }

        @Override
        public void onBatchReady(IBatch<AbstractSendTask> batch) {
            // Taken from the batch before aggregation, so stats record the batch's measured size.
            final long batchSize = batch.size();
            log.debug("Batch is ready. size={}, numItems={}", batchSize, batch.numItems());
            List<AbstractSendTask> tasks = batch.getBatchItems();
            TransportBlockAggregator.AggregatorResult result = TransportBlockAggregator.aggregate(tasks);

            // When aggregation yields no file data items, nothing is sent and no transaction is
            // failed or completed here.
            if (result.deliveryBatch.getFileDataItems()
                .isEmpty()) {
                log.debug("Batch aggregation returned no tasks, skipping batch");
                return;
            }
            // sent becomes true only after convertAndSend returns. For any exception, the finally
            // block therefore fails all transactions in the batch, resets this destination's pipe
            // and returns, which skips stats, observers and completion. Because the finally block
            // returns, any throwable not caught above also stops there instead of propagating.
            boolean sent = false;
            try {
                sender.convertAndSend(result.deliveryBatch);
                sent = true;
            } catch (PeerUnavailableException e) {
                log.warn(
                    "Failed to send batch due to peer disconnected. Failing transactions and tearing down send task handler. {}",
                    e.getMessage());
            } catch (Exception e) {
                // An interrupt during tear-down, arriving as a MessageRuntimeException that wraps
                // an InterruptedException, is logged at debug without a stack trace; any other
                // failure is a warning.
                if (SendTaskHandler.this.isTearDownRequested() && e instanceof MessageRuntimeException && e.getCause() instanceof InterruptedException) {
                    log.debug(
                        "Failed to send batch due to InterruptedException. Failing transactions and tearing down send task handler. {}",
                        e.getCause().getMessage());
                } else {
                    log.warn(
                        "Failed to send batch due to exception. Failing transactions and tearing down send task handler.",
                        e);
                }
            } finally {
                if (!sent) {
                    failTransactions(result.allTransactions);
                    dataPipeService.resetDataPipe(destGuid);
                    return;
                }
            }
            stats.onBatchProcessed(batchSize, batchQueue.getQueueSize());

            // Each observer is called on its own, so one that throws does not stop the others or
            // the completion of transactions.
            for (IDataPipeObserver o : observers) {
                try {
                    o.onBatchSent(result.deliveryBatch.getFileDataItems());
                } catch (Exception e) {
                    log.warn("Observer failed to process batch", e);
                }
            }

            // Only the keys of completingTransactions are completed here; allTransactions is used
            // only on the failure path.
            completeTransactions(result.completingTransactions);
        }

        /**
         * Each transaction is failed inside its own try, so an exception from one does not leave
         * the rest open.
         */
        private void failTransactions(List<ADataPipeTransaction> txns) {
            for (ADataPipeTransaction txn : txns) {
                try {
                    log.trace("Failing txn={}", txn);
                    txn.fail(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
                } catch (RuntimeException ex) {
                    log.warn("Failure while marking transaction failed. {}", txn, ex);
                }
            }
        }

        private void completeTransactions(Map<ADataPipeTransaction, FileVersionInfo> txns) {
            // The FileVersionInfo values are ignored; only the transaction keys are completed.
            txns.forEach((txn, fvi) -> {
                try {
                    txn.complete();
                } catch (RuntimeException ex) {
                    log.warn("Failure while marking transaction complete. {}", txn, ex);
                }
            });
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[destGuid=" + destGuid
                + ", worker=" + worker + ", batcher=" + batcher + ", batcherExecutor="
                + batcherExecutor + ", tearDownRequested=" + tearDownRequested + "]";
    }
}
