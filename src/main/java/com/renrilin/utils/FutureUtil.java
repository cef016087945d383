package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.Future;

/**
 * Assists with evaluating the status of a {@link Future} and provides a set of convenience methods for working with
 * {@link Future}s.
 */
public class FutureUtil {

    private static final Logger log = LoggerFactory.getLogger(FutureUtil.class);

    /**
     * Provides a means to cancel a {@link Future} based on whether the caller wants to interrupt the running task if
     * needed (see {@link Future#cancel(boolean)} for additional details).
     *
     * @param future
     *            {@link Future} whose underlying task is being cancelled
     *
     * @param mayInterruptIfRunning
     *            {@code true} if it's ok to interrupt the running underlying task if the task has started
     *
     * @return {@code true} if the {@link Future} is done or cancelled afterwards
     */
    public boolean cancelPendingFuture(Future<?> future, final boolean mayInterruptIfRunning) {

        // Does the caller want to interrupt the running task (if running)
        if (mayInterruptIfRunning) {
            // With interruption allowed, cancel(true) is sent without checking state first.
            // wasCancelled is only logged; the result comes from re-reading the status afterwards.
            final boolean wasCancelled = future.cancel(true);
            log.debug("Requested interrupting cancellation of future={}, wasCancelled={}",
                new Object[] { future, wasCancelled });
            // A future that was already done before this call still yields true here, because only
            // the final state is reported.
            return isDoneOrCancelled(future);
        }

        // At this point the caller does not want to interrupt the task if already running so it's critical to know
        // the current status of the Future in order to avoid canceling an already running future

        // Is this task already cancelled/done
        if (isDoneOrCancelled(future)) {
            log.debug("Future already cancelled or complete, future={}", new Object[] { future });
            // Already final, so cancel is never called and the state is left untouched.
            return true;
        }

        // Guard against cancelling anything that is not pending
        if (isPending(future)) {
            // Reached only for a future read as not started, or an unrecognised one that is
            // neither done nor cancelled. cancel(false) will not interrupt a task that did start.
            final boolean wasCancelled = future.cancel(false);
            log.debug("Requested non-interrupting cancellation of future={}, wasCancelled={}",
                new Object[] { future, wasCancelled });
            return isDoneOrCancelled(future);
        }
        // Recognised as started but not finished: left running and reported as not final.
        log.debug("Not cancelling running future={}", new Object[] { future });
        return false;
    }

    /**
     * Checks if the {@link Future}'s status equals {@code isPending}.
     *
     * @param future
     *            {@link Future} being checked
     *
     * @return {@code true} if the {@link Future} is explicitly considered PENDING
     *
     */
    boolean isPending(Future<?> future) {
        // Status is read from toString text, because only that text separates not-started from
        // running. Text with neither marker uses the fallback below.
        final String toString = future.toString();

        // Check if this is a future that we understand the status of
        if (!foundToStringStatusMarker(toString) && !foundToStringRunningMarker(toString)) {

            // Unknown status so fall back to our previous strategy
            log.warn("Unable to determine status of future={} falling back to previous strategy", new Object[] { future });
            // The fallback cannot tell not-started from running, so any unfinished future counts
            // as pending.
            return (!future.isDone() && !future.isCancelled());
        }

        // Check if we're in a state that we explicitly consider pending
        final boolean result = toString.contains(FutureStatus.RUNNING_NOT_STARTED);
        // Example: text containing "running=[NOT STARTED YET]" is pending. Text with only
        // "status=SUCCESS" has a status marker but never this running marker, so it is never
        // pending.
        if (result) {
            log.debug("Matched isPending conditions for toString={}", new Object[] { toString });
            return true;
        }
        log.debug("Did NOT match isPending conditions for toString={}", new Object[] { toString });

        return false;
    }

    /**
     * Determines if the {@link Future} is CANCELLED.
     *
     * @param future
     *            {@link Future} being checked
     *
     * @return {@code true} if the {@link Future} is CANCELLED
     */
    boolean isCancelled(Future<?> future) {
        // Only the status marker enables text parsing here. Text with just a running marker falls
        // back to isCancelled().
        final String toString = future.toString();

        // Check if this is a future that we understand the status of
        if (!foundToStringStatusMarker(toString)) {

            // Unknown status so fall back to our previous strategy
            log.warn("Unable to determine status of future={} falling back to previous strategy", new Object[] { future });
            return future.isCancelled();
        }

        // Check if we're in a state that we explicitly consider cancelled
        final boolean result = toString.contains(FutureStatus.STATUS_CANCELLED);
        if (result) {
            log.debug("Matched isCancelled conditions for toString={}", new Object[] { toString });
            return true;
        }
        log.debug("Did NOT match isPending conditions for toString={}", new Object[] { toString });

        return false;
    }

    /**
     * Determines if the {@link Future} is done.
     *
     * @param future
     *            {@link Future} being checked
     *
     * @return {@code true} if the {@link Future} is done
     */
    public boolean isDone(Future<?> future) {
        final String toString = future.toString();

        // Check if this is a future that we understand the status of
        if (!foundToStringStatusMarker(toString) && !foundToStringRunningMarker(toString)) {

            // Unknown status so fall back to our previous strategy
            log.warn("Unable to determine status of future={} falling back to previous strategy", new Object[] { future });
            return future.isDone();
        }

        // Check if we're in a state that we explicitly consider done
        final boolean result = toString.contains(FutureStatus.STATUS_SUCCESS) || toString.contains(FutureStatus.RUNNING_DONE)
            || (foundToStringStatusMarker(toString) && !toString.contains(FutureStatus.STATUS_CANCELLED) && future.isDone());
        // Text containing "status=CANCELLED" is not done by this test, even though Future.isDone()
        // is true for a cancelled future. isDoneOrCancelled covers both.
        if (result) {
            log.debug("Matched isDone conditions for toString={}", new Object[] { toString });
            return true;
        }
        log.debug("Did NOT match isDone conditions for toString={}", new Object[] { toString });

        return false;
    }

    /**
     * Checks if the {@link Future}'s status equals "cancelled" or "done".
     *
     * @param future
     *            {@link Future} being checked
     *
     * @return {@code true} if the {@link Future} is in a final state
     */
    private boolean isDoneOrCancelled(Future<?> future) {
        // Cancelled text never matches isDone, so both checks are needed for a final state.
        return isDone(future) || isCancelled(future);
    }

    /**
     * Determines if the {@code toString()} output includes a status marker. For supported implementations, these
     * markers enable us to introspect the {@link Future} and understand its status.
     *
     * @param toString
     *            output from a {@link Future}'s implementation
     *
     * @return {@code true} if the {@code toString()} output includes a status marker
     */
    boolean foundToStringStatusMarker(final String toString) {
        // Plain case-sensitive substring match anywhere in the text.
        return toString.contains(FutureStatus.STATUS_MARKER);
    }

    /**
     * Determines if the {@code toString()} output includes a running marker. For supported implementations, these
     * markers enable us to introspect the {@link Future} and understand its status.
     *
     * @param toString
     *            output from a {@link Future}'s implementation
     *
     * @return {@code true} if the {@code toString()} output includes a running marker
     */
    boolean foundToStringRunningMarker(final String toString) {
        // Plain case-sensitive substring match anywhere in the text.
        return toString.contains(FutureStatus.RUNNING_MARKER);
    }

    /**
     * Constants for supported status markers. Some status markers <strong>used by implementation</strong> (like
     * {@code RUNNING_MARKER}) are <strong>implementation dependent</strong> and are not general indicators of a
     * programatically generated future status.
     */
    public interface FutureStatus {

        /**
         * String free-text marker which is included by implementations involving a programatically generated status.
         */
        String STATUS_MARKER = "status=";

        /**
         * String free-text marker which is NOT necessarily generated by a {@link Future#toString()} implementation;
         * it is READ when evaluating the {@link Future#toString()} output.
         */
        String RUNNING_MARKER = "running=";

        /**
         * String free-text marker which if present in {@link Future#toString()} would indicate the {@link Future} task
         * was cancelled
         */
        String STATUS_CANCELLED = "status=CANCELLED";

        /**
         * String free-text marker which if present in {@link Future#toString()} would indicate the {@link Future} task
         * completed successfully
         */
        String STATUS_SUCCESS = "status=SUCCESS";

        /**
         * String free-text marker which if present in {@link Future#toString()} would indicate the {@link Future} task
         * is not yet running. This is an implementation dependent notion.
         */
        String RUNNING_NOT_STARTED = "running=[NOT STARTED YET]";

        /**
         * String free-text marker which if present in {@link Future#toString()} would indicate the {@link Future} is
         * done. This is an implementation dependent notion.
         */
        String RUNNING_DONE = "running=[DONE]";
    }
}
