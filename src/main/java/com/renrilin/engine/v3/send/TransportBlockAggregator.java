package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.engine.v3.messages.BlockSendTask;
import com.renrilin.engine.v3.messages.FileDataDelivery;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.messages.FileSendTask;
import com.renrilin.engine.v3.messages.FileVersionInfo;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups send tasks by transaction, making one FileDataItem per transaction inside a single
 * FileDataDelivery.
 */
public class TransportBlockAggregator {
    private static Logger log = LoggerFactory.getLogger(TransportBlockAggregator.class, "V3E::");

    /**
     * Enforces grouping of TransportBlocks for the same transaction into a single FileDataItem. FileDataItems are
     * added into a FileDataDelivery for sending along the wire. FileSendTasks without a transportBlock are rolled into
     * the FileDataItem that holds the TransportBlocks for that transaction.
     *
     * @param sendTasks ordered set of sendTasks
     * @return an AggregatorResult holding the FileDataDelivery and the transactions involved.
     */
    public static AggregatorResult aggregate(List<AbstractSendTask> sendTasks) {
        // A LinkedHashMap keeps the groups in the send order of the list.
        Map<ADataPipeTransaction, List<AbstractSendTask>> taskGroups = new LinkedHashMap<>();
        // Tasks keep their list order within each group. Groups are ordered by the first task of
        // each transaction.
        for (AbstractSendTask task : sendTasks) {
            List<AbstractSendTask> taskGroup = taskGroups.get(task.getTransaction());
            if (taskGroup == null) {
                taskGroup = Lists.newArrayList();
                taskGroups.put(task.getTransaction(), taskGroup);
            }
            taskGroup.add(task);
        }

        List<FileDataItem> fileDataItems = Lists.newArrayList();
        Map<ADataPipeTransaction, FileVersionInfo> completedFileTxns = new HashMap<>();

        for (ADataPipeTransaction transaction : taskGroups.keySet()) {
            // A transaction that is not STARTED gets no FileDataItem, but it is still listed in
            // allTransactions.
            if (transaction.getTransactionState() != ADataPipeTransaction.State.STARTED) {
                log.debug("Ignoring tasks for transaction in invalid state {}", transaction);
                continue;
            }

            List<AbstractSendTask> taskGroup = taskGroups.get(transaction);
            FileDataItem fileDataItem = createFileDataItem(taskGroup);
            fileDataItems.add(fileDataItem);

            //If the FileDataItem has FileVersionInfo set, the txn is complete once sent.
            if (fileDataItem.getFileVersionInfo() != null) {
                completedFileTxns.put(transaction, fileDataItem.getFileVersionInfo());
            }
        }

        // allTransactions holds every transaction seen, including skipped ones.
        // completingTransactions is the subset whose item carries FileVersionInfo.
        return new AggregatorResult(new FileDataDelivery(fileDataItems), Lists.newArrayList(taskGroups.keySet()),
                completedFileTxns);
    }


    /**
     * Creates a single FileDataItem from multiple AbstractSendTasks. AbstractSendTasks must all be associated with the
     * same transaction.
     *
     * @param tasks Tasks that must all be associated with the same transaction.
     * @return FileDataItem composed of Tasks
     */
    private static FileDataItem createFileDataItem(List<AbstractSendTask> tasks) {
        // tasks is never empty here, because every group is created with one task. The plan and
        // transaction come from the first task only.
        long planUid = tasks.get(0).getPlanUid().asPrimitive();
        long txId = tasks.get(0).getTransaction().getTransactionId();
        List<TransportBlock> transportBlocks;
        FileVersionInfo fileVersionInfo = null;

        transportBlocks = Lists.newArrayList();
        for (AbstractSendTask task : tasks) {
            // Tasks of any other type add nothing to the item.
            if (task instanceof BlockSendTask) {
                transportBlocks.add(((BlockSendTask) task).getTransportBlock());
            } else if (task instanceof FileSendTask) {
                // A second FileSendTask in one transaction aborts the whole aggregate, not just
                // this item.
                if (fileVersionInfo != null) {
                    throw new IllegalStateException("Sublist of AbstractSendTasks contained more than one FileSendTask, which is forbidden.");
                }
                fileVersionInfo = ((FileSendTask) task).getFileVersionInfo();
            }
        }

        return new FileDataItem.Builder()
            .withPlanUid(planUid)
            .withTxId(txId)
            .withFileVersionInfo(fileVersionInfo)
            .withTransportBlock(transportBlocks)
            .build();
    }

    static class AggregatorResult {
        public final FileDataDelivery deliveryBatch;
        public final List<ADataPipeTransaction> allTransactions;
        public final Map<ADataPipeTransaction, FileVersionInfo> completingTransactions;

        public AggregatorResult(FileDataDelivery deliveryBatch,
                                List<ADataPipeTransaction> allTransactions,
                                Map<ADataPipeTransaction, FileVersionInfo> completingTransactions) {
            this.deliveryBatch = deliveryBatch;
            this.allTransactions = allTransactions;
            this.completingTransactions = completingTransactions;
        }
    }
}
