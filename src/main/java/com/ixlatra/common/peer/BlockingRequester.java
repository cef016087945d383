package com.ixlatra.common.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends one request to a peer and waits for its response, the peer's disconnect or the wait
 * time, whichever comes first. As a Runnable it sends, waits and hands the response (null on
 * failure) to finishRun.
 *
 * @param <Q> the request
 * @param <R> the response
 */
public class BlockingRequester<Q, R> implements Runnable, IMessageReceiverProxyTarget {

    private static final Logger log = LoggerFactory.getLogger(BlockingRequester.class);

    private static final long DEFAULT_WAIT_TIME = 60 * 1000L;
    private static final long POLL_MILLIS = 250L;

    public enum Result {
        /** A response of the expected type arrived. */
        SUCCESS,
        /** No response within the wait time. */
        TIMEOUT,
        /** The peer disconnected, or was not connected, before the response arrived. */
        DISCONNECT,
        /** The request could not be sent, or the response was of another type. */
        FAILED
    }

    private final RemotePeer peer;
    private final Q request;
    private final Class<?> responseType;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition responded = lock.newCondition();
    private long waitTime = DEFAULT_WAIT_TIME;
    private R response;
    private Result result;

    public BlockingRequester(RemotePeer peer, Q request, MessageHandlingTelemeter telemeter) {
        this(peer, request, null, telemeter);
    }

    /**
     * @param responseType the type the response (of a proto response, the message it wraps) must have; null
     *        takes any response
     */
    public BlockingRequester(RemotePeer peer, Q request, Class<?> responseType, MessageHandlingTelemeter telemeter) {
        this.peer = peer;
        this.request = request;
        this.responseType = responseType;
    }

    public BlockingRequester<Q, R> setWaitTime(long waitTime) {
        this.waitTime = waitTime;
        return this;
    }

    /**
     * Sends the request and waits; the response, or null when none came (see getResult).
     */
    public R sendAndBlock() {
        lock.lock();
        try {
            response = null;
            result = null;
            if (peer == null || !peer.isConnected()) {
                result = Result.DISCONNECT;
                return null;
            }
            try {
                peer.sendRequest((IRequestMessage) request, this, null);
            } catch (Exception e) {
                log.warn("Unable to send request {} to {}", request, peer, e);
                result = Result.FAILED;
                return null;
            }
            final long deadline = System.currentTimeMillis() + waitTime;
            while (result == null) {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    result = Result.TIMEOUT;
                } else if (!peer.isConnected()) {
                    result = Result.DISCONNECT;
                } else {
                    responded.await(Math.min(left, POLL_MILLIS), TimeUnit.MILLISECONDS);
                }
            }
            return response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = Result.FAILED;
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes the response to the request sent.
     */
    @SuppressWarnings("unchecked")
    public void receiveMessage(IMessage message) {
        lock.lock();
        try {
            if (result != null) {
                log.info("Late response ignored, result={}, response={}", result, message);
                return;
            }
            // A proto response arrives wrapped; its type is the wrapped message's.
            final Object typed = message instanceof ProtoWrapper w ? w.getMessage() : message;
            if (responseType != null && !responseType.isInstance(typed)) {
                log.warn("Unexpected response to {}: {}", request, message);
                result = Result.FAILED;
            } else {
                response = (R) message;
                result = Result.SUCCESS;
            }
            responded.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public Result getResult() {
        return result;
    }

    public R getResponseMessage() {
        return response;
    }

    @Override
    public void run() {
        finishRun(sendAndBlock());
    }

    /**
     * Called by run with the response, or null when none came.
     */
    public void finishRun(R response) {
    }
}
