package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects responses to one request until each expected class has arrived once, or the timeout
 * passes.
 */
class MessageCatcher {

    private static final Logger log = LoggerFactory.getLogger(MessageCatcher.class, "MessageCatcher:: ");

    /** Time in ms to wait */
    private final long timeoutInMs;

    /** Set once blockForMessages has finished; later messages are ignored. */
    private volatile boolean finished = false;

    /** Original request message made by the user */
    private final IHttpMessage request;

    /**
     * A list of messages when received are considered the cue to return. These are removed as the check for completion
     * when they are removed from this list. Once all messages are received, we are done.
     */
    private final List<Class<? extends IHttpMessage>> expectedMessages = new ArrayList<Class<? extends IHttpMessage>>();

    /** All messages received for this request */
    private final List<IHttpMessage> resultantMessages = new ArrayList<IHttpMessage>();

    /** Generated Id */
    private final long uniqueId;

    MessageCatcher(IHttpMessage request, Collection<Class<? extends IHttpMessage>> expectedMessages) {
        this(request, expectedMessages, IHttpConstants.MAX_TIMEOUT_IN_MS);
    }

    MessageCatcher(IHttpMessage request, Collection<Class<? extends IHttpMessage>> expectedMessages, long timeoutInMs) {
        this.uniqueId = UniqueId.generateId();

        log.trace("Created with Id: {}, Timeout: {}, RequestMessage: {}, ExpectedMessages: {}", uniqueId,
            timeoutInMs, request.getClass().getSimpleName(), expectedMessages);

        this.request = request;
        // Copied so removals never touch the caller's collection. A class listed twice needs two
        // messages of that class.
        this.expectedMessages.addAll(expectedMessages);
        this.timeoutInMs = timeoutInMs;
    }

    /**
     * Add messages as they are received to this catcher. If an expected message is received it will be removed and
     * added to the 'resultant' list for return. Otherwise the message is ignored..
     *
     * @param response
     *        the message that has been received
     */
    public synchronized void addMessage(final IMessage response) {
        // Late arrivals are dropped so the list already returned by blockForMessages is not
        // changed.
        if (finished) {
            return;
        }

        if (response instanceof IHttpMessage) {
            final IHttpMessage message = (IHttpMessage) response;

            // Matching is by exact class, so subclasses of an expected class are ignored. With
            // nothing expected, every message is ignored.
            if (!expectedMessages.isEmpty() && expectedMessages.remove(message.getClass())) {
                log.trace("Received response message, message={}", message);

                resultantMessages.add(message);

                // Wakes blockForMessages, which waits on this same monitor.
                notify();
            } else {
                log.trace("Ignoring message. Was not expected, message={}", message);
            }
        } else {
            log.trace("Response message was not of type IHttpMessage, ignoring: message={}", response);
        }
    }

    /**
     * Method that waits up to the configured timeout for response messages. If time goes beyond this a
     * MessageCatcherTimeoutException is thrown. The result of this method is the List of resultant messages.
     *
     * @return A List of IHttpMessage's which are all messages returned as a response to the passed in request.
     * @throws MessageCatcherTimeoutException
     *         if the response was timed out for one or more of the expected messages
     * @throws InterruptedException
     *         if interrupted while waiting for the response messages
     */
    public synchronized List<IHttpMessage> blockForMessages() throws MessageCatcherTimeoutException, InterruptedException {

        boolean timedOut = false;
        long waitTime = timeoutInMs;
        Stopwatch sw = new Stopwatch();
        // The condition is rechecked after every wake-up, because wait returns on each message and
        // can also wake spuriously.
        while (true) {
            if (expectedMessages.isEmpty()) {
                break;
            }

            log.trace("Wait for {}ms for response messages={}", waitTime, expectedMessages);
            // A starting timeout of 0 means wait(0), which has no time limit and returns only when
            // a message arrives.
            wait(waitTime);

            if (expectedMessages.isEmpty()) {
                break; // we received all the messages
            }

            // Recalculate how long we need to wait...
            waitTime = timeoutInMs - sw.getElapsed();
            if (waitTime <= 0) {
                timedOut = true;

                break;
            }
        }

        // Set while holding the lock, so no addMessage call can modify the result list after this
        // returns.
        finished = true;

        // A timeout throws even when some messages did arrive, so partial results are never
        // returned.
        if (timedOut) {
            throw new MessageCatcherTimeoutException(request, expectedMessages, uniqueId);
        }

        return resultantMessages;
    }

    /** Exception thrown in the event a catcher timed out waiting for all expected response messages. */
    static class MessageCatcherTimeoutException extends DebugException {

        private static final long serialVersionUID = 5017844210706600600L;

        MessageCatcherTimeoutException(IHttpMessage request, List<Class<? extends IHttpMessage>> expectedMessages, long uniqueId) {
            super("Id: {}, Request message: {}, Expecting message(s): {}", uniqueId, request, expectedMessages);
        }
    }
}
