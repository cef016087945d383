/*
 * Dispatches legacy message handling onto an executor in two stages: onReceiveMessage asks the
 * work item, on the caller's thread, whether it is still relevant and only then submits it; the
 * executor thread later calls run, which calls doWork and logs any exception. Unlike the proto
 * counterpart there is no privilege validation step.
 */
package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Wrapper class that allows us to execute handlers of Legacy Messages (i.e. raw java IMessage objects)
 * in an Executor using a Runnable that wraps a message wrapper, and where the message handling verifies whether the
 * handling of the message should be executed within the Runnable, in case the message has become irrelevant, e.g. upon
 * a device deletion etc.
 *
 * See {@link MessageReceiptExecutor} for usage
 */
public class LegacyMessageReceiptExecutor {

    /**
     * Uses MessageReceiptExecutor's logger, so output from this class appears under that name.
     */
    private static final Logger log = LoggerFactory.getLogger(MessageReceiptExecutor.class);

    private final Executor executor;

    public LegacyMessageReceiptExecutor(Executor executor) {
        this.executor = Objects.requireNonNull(executor);
    }

    /**
     * Exceptions from shouldDoWork and from execute itself, such as a rejection by a saturated
     * executor, are caught and logged, so the message is dropped without the caller seeing an
     * error.
     */
    public void onReceiveMessage(LegacyMessageReceiptWork<?> receiptRunnable) {
        try {
            if (receiptRunnable.shouldDoWork()) {
                executor.execute(receiptRunnable);
            }
        } catch (Exception e) {
            log.error("Problem in shouldDoWork(): ",e);
        }
    }

    public abstract static class LegacyMessageReceiptWork<T extends IMessage> implements Runnable {

        protected final T msg;

        public LegacyMessageReceiptWork(T msg) {
            this.msg = msg;
        }

        public T getMsg() {
            return this.msg;
        }

        /** Do actual work of the message handling here */
        public abstract void doWork();

        /** Check if message is still relevant and its work should be submitted in the Runnable. */
        public abstract boolean shouldDoWork();

        @Override
        public final void run() {
            try {
                doWork();
            } catch (Exception e) {
                log.error("Problem while doing work for received message, error: ", e);
            }
        }
    }

    public abstract static class AlwaysExecutedLegacyMessageReceiptWork<T extends IMessage> extends  LegacyMessageReceiptWork<T> {

        public AlwaysExecutedLegacyMessageReceiptWork(T msg) {
            super(msg);
        }

        @Override
        public boolean shouldDoWork() {
            return true;
        }
    }
}
