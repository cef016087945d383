/*
 * Gatekeeper and dispatcher for protobuf messages: each received wrapper is first logged, then
 * checked by the MessageValidator, and only messages that pass are offered to their work item's
 * shouldDoWork and, if it answers true, run later on the executor. A failed check disconnects the
 * sending peer and drops the message without consulting the work item. Work items carry both the
 * wrapper and the typed inner message, and their final run method logs rather than propagates
 * failures from doWork.
 */
package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;
import com.google.protobuf.Message;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Wrapper class that allows us to execute handlers of Proto Messages (i.e. messages wrapped in a ProtoWrapper)
 * in an Executor using a Runnable that wraps a message wrapper, and where the message handling verifies whether the
 * handling of the message should be executed within the Runnable, in case the message has become irrelevant, e.g. upon
 * a device deletion etc.
 *
 * Note that this class is used when _explicitly_ handling messages, not when proxying through a
 * {@link com.renrilin.messaging.MessageReceiverProxy}.
 * See {@link com.renrilin.service.ExecutorCompatibleMessageReceiverProxy} for the usage of this class in a proxy.
 *
 * Example of usage:
 *
 * void eventHandler(ProtoWrapper wrapper, SomeMessageType msg)
 * {
 *     messageReceiptExecutor.onReceiveMessage(
 *         wrapper,
 *         new MessageReceiptWork<SomeMessageType>(wrapper, msg) {
 *
 *              public boolean shouldDoWork() { ...check whether message has become irrelevant...  }
 *
 *              public void doWork() { ...do work here... }
 *
 *         });
 * }
 *
 * Note that we recommend using the wrapper in the adding of work in order to receive more details, e.g. detailed
 * device type (client type) if available, in the handled message. *Never* use them as part of a message *authentication*
 * check, as that can be spoofed by arbitrary devices.
 */
public class MessageReceiptExecutor {

    private static final Logger log = LoggerFactory.getLogger(MessageReceiptExecutor.class);

    private final Executor executor;
    private final MessageValidator validator;

    /**
     * Both collaborators are required; a null executor or validator fails here with
     * NullPointerException instead of on the first message.
     */
    public MessageReceiptExecutor(Executor executor, MessageValidator messageValidator) {
        this.executor = Objects.requireNonNull(executor);
        this.validator = Objects.requireNonNull(messageValidator);
    }

    public void onReceiveMessage(ProtoWrapper wrapper, MessageReceiptWork<?> receiptRunnable) {
        // Logging comes before validation, so rejected messages are still recorded at debug level.
        logReceipt(wrapper);

        // if the message fails authentication, we can safely disconnect from the peer.
        if (!validator.validateMessage(wrapper)) {
            // The peer is derived from the wrapper, disconnected, then reported with its GUID and
            // the inner message's class name; returning here means shouldDoWork is never called
            // for a rejected message.
            RemotePeer peer = RemotePeer.from(wrapper);
            peer.disconnect();
            log.warn("ALERT: Non-authority peer {} sent privileged message {} - disconnecting from peer.",
                peer.getGuid(), wrapper.getMessage().getClass().getName());
            return;
        }
        // Failures in shouldDoWork or in execute, such as a rejection from a full executor, are
        // logged and the message is dropped.
        try {
            if (receiptRunnable.shouldDoWork()) {
                executor.execute(receiptRunnable);
            }
        } catch (Exception e) {
            log.error("Problem in shouldDoWork(): ", e);
        }
    }

    private static void logReceipt(IMessage msg) {
        // Returns before any unwrapping when debug is off, so getMessage and the session lookup
        // cost nothing then; full message text is written only at trace level, and any failure
        // while logging is caught so it cannot stop dispatch.
        if (!log.isDebugEnabled()) {
            return;
        }
        try {
            Object message = (msg instanceof ProtoWrapper) ? ((ProtoWrapper) msg).getMessage() : msg;
            log.debug("RECEIVED: {} from {}", message.getClass().getSimpleName(), ISession.from(msg).getRemoteLocation());
            if (log.isTraceEnabled()) {
                log.trace(message.toString());
            }
        } catch (Exception e) {
            log.error("Problem logging receipt of message {}", msg, e);
        }
    }

    public abstract static class MessageReceiptWork<T> implements Runnable {

        protected final ProtoWrapper wrapper;
        protected final T msg;

        public MessageReceiptWork(ProtoWrapper wrapper, T msg) {
            this.wrapper = wrapper;
            this.msg = msg;
        }

        public ProtoWrapper getWrapper() {
            return this.wrapper;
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

    /**
     * Used by ExecutorCompatibleMessageReceiverProxy; shouldDoWork is always true, so every
     * message that passes validation is submitted.
     */
    public abstract static class AlwaysExecutedMessageReceiptWork<T extends Message> extends  MessageReceiptWork<T> {

        public AlwaysExecutedMessageReceiptWork(ProtoWrapper wrapper, T msg) {
            super(wrapper, msg);
        }

        @Override
        public abstract void doWork();

        @Override
        public boolean shouldDoWork() {
            return true;
        }
    }
}
