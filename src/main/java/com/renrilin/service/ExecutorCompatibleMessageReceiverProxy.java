/*
 * Message receiver proxy that decides, per handler method, whether a delivered message runs at
 * once on the calling thread or is handed to an executor. Only handlers carrying the
 * OffloadedMessage annotation are offloaded, and only when the matching executor has been supplied
 * through the three-argument constructor or a setter; otherwise reflection calls the handler
 * directly. Proto messages go to MessageReceiptExecutor, which runs its validator before queuing,
 * and legacy messages to LegacyMessageReceiptExecutor; both receive work wrappers whose
 * shouldDoWork is always true.
 */
package com.renrilin.service;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.google.protobuf.Message;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ExecutorCompatibleMessageReceiverProxy extends MessageReceiverProxy {

    /**
     * Either executor may stay null, which keeps every message of that kind on the inline path
     * regardless of annotations.
     */
    private LegacyMessageReceiptExecutor legacyExecutor;
    private MessageReceiptExecutor protoExecutor;

    public void setProtoExecutor(MessageReceiptExecutor protoExecutor) {
        this.protoExecutor = protoExecutor;
    }

    public void setLegacyExecutor(LegacyMessageReceiptExecutor legacyExecutor) {
        this.legacyExecutor = legacyExecutor;
    }

    public ExecutorCompatibleMessageReceiverProxy(Object target) {
        super(target);
    }

    public ExecutorCompatibleMessageReceiverProxy(Object target, MessageReceiptExecutor protoMessageReceiptExecutor, LegacyMessageReceiptExecutor legacyMessageReceiptExecutor) {
        this(target);
        this.setProtoExecutor(protoMessageReceiptExecutor);
        this.setLegacyExecutor(legacyMessageReceiptExecutor);
    }

    /**
     * Proto handlers take two arguments, the wrapper and its inner protobuf message; the message
     * must be a ProtoWrapper or the cast throws ClassCastException. On the inline path handler
     * exceptions reach the caller as InvocationTargetException, while offloaded ones are only
     * logged by the executor.
     */
    protected void invokeProtoMessage(Method method, Object target, IMessage message) throws InvocationTargetException, IllegalAccessException {
        // If executor exists and the method is offloadable, execute the method within the executor, else execute immediately
        if (protoExecutor != null && this.isOffloadedMessage(method)) {
            protoExecutor.onReceiveMessage((ProtoWrapper) message,
                this.getMessageReceiptWork(method, target, message));
        } else {
            method.invoke(target, message, ((ProtoWrapper) message).getMessage());
        }
    }

    protected void invokeLegacyMessage(Method method, Object target, IMessage message) throws InvocationTargetException, IllegalAccessException {
        // If executor exists and the method is offloadable, execute the method within the executor, else execute immediately
        if (legacyExecutor != null && this.isOffloadedMessage(method)) {
            legacyExecutor.onReceiveMessage(this.getLegacyMessageReceiptWork(method, target, message));
        } else {
            method.invoke(target, message);
        }
    }

    /**
     * Looks only at annotations declared directly on the handler method, and finds the annotation
     * only if it is retained at runtime; the check is repeated for every message.
     */
    private boolean isOffloadedMessage(Method method) {
        Class<? extends Annotation> offloadAnnotationType = OffloadedMessage.class;
        return Arrays.stream(method.getDeclaredAnnotations())
            .anyMatch(annotation -> annotation.annotationType().equals(offloadAnnotationType));
    }

    private MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<Message> getMessageReceiptWork(Method method, Object target, IMessage message) {
        // Proto handler checks for instance of ProtoWrapper
        return new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<Message>((ProtoWrapper) message, ((ProtoWrapper) message).getMessage()) {
            @Override
            public void doWork() {
                try {
                    // Proto handler is always structured as doWork(message, message.getMessage())
                    method.invoke(target, (Object)message, (Object)((ProtoWrapper) message).getMessage());
                } catch (InvocationTargetException | IllegalAccessException e) {
                    // Wrapping the reflection failure lets it escape doWork, where the final run
                    // method of the work catches and logs it.
                    throw new RuntimeException(e);
                }
            }
        };
    }

    private LegacyMessageReceiptExecutor.AlwaysExecutedLegacyMessageReceiptWork<IMessage> getLegacyMessageReceiptWork(Method method, Object target, IMessage message) {
        // We are not restricting execution of legacy handlers in any way
        return new LegacyMessageReceiptExecutor.AlwaysExecutedLegacyMessageReceiptWork<IMessage>(message) {
            @Override
            public void doWork() {
                try {
                    method.invoke(target, message);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
