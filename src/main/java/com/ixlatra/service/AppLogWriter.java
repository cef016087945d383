/*
 * Builds a text report in a shared builder through the subclass's writeDetails and writes it as
 * app.log in the directory that call returns, with throttling. A static lock lets one write run at
 * a time across all instances; a non-immediate call inside the frequency window (c42.applog.freq,
 * default 30 seconds) instead starts a daemon thread that sleeps out the remainder and calls
 * write(true), while further calls only refresh writePendingTime. Subclasses fill the builder with
 * header, line, dur and durMin during writeDetails; write then appends the closing star line,
 * writes the file and clears the builder. Setting c42.applog.enabled to false, or calling
 * shutdown, stops all writing.
 */
package com.ixlatra.service;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public abstract class AppLogWriter {

    private static final Logger log = LoggerFactory.getLogger(AppLogWriter.class);

    final static String NEWLINE = System.getProperty("line.separator");
    final static String LINE = "***************************************************************************************************" + NEWLINE;
    
    protected final StringBuilder builder = new StringBuilder();

    /**
     * Static, so the one-at-a-time rule and the throttle below apply across every subclass
     * instance.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();
    private final FileUtilityService fileUtilityService = new FileUtilityService();
    private static long lastWrite = 0;
    /**
     * Non-null while a delayed-write thread is waiting; shared by all instances, like lastWrite.
     */
    private static Long writePendingTime = null;
    private boolean shuttingDown = false;
    
    AppLogWriter() {
    }

    public void shutdown() {
        shuttingDown = true;
    }
    
    public void write() {
        write(false);
    }

    public void write(boolean immediate) {
        boolean enabled = SystemProperties.getOptionalBoolean("c42.applog.enabled", true);
        if (!enabled || shuttingDown)
            return;

        log.trace(getClass().getSimpleName(), "write", new Object[] { immediate });
        Stopwatch sw = new Stopwatch();
        // Captured before taking the lock, so lastWrite records when the request came in, not when
        // the file was finished.
        long now = Time.getNowInMillis();
        String logPath = null;

        // handle multiple attempts to write - only want one in progress at a time
        try {
            // A caller waits at most 2 seconds and then gives up rather than queuing.
            if (!inprogress.tryLock(2L, TimeUnit.SECONDS)) {
                log.warn("SKIP - already in progress.");
                return;
            }
        } catch (InterruptedException e) {
            log.debug("SKIP - interrupted.");
            return;
        }

        // got the lock
        try {
            long lastWriteDuration = now - lastWrite;
            if (!immediate) {
                long freq = SystemProperties.getOptionalLong("c42.applog.freq", 30 * 1000L);
                if (lastWriteDuration < freq) {
                    if (writePendingTime == null) {
                        // spawn a thread to wait until time has passed and then write the log
                        writePendingTime = Time.getNowInMillis();
                        // E.g. freq 30000 ms and a last write 10000 ms ago gives a 20000 ms sleep;
                        // a non-positive remainder falls back to a full period.
                        long remaining = freq - (Time.getNowInMillis() - lastWrite);
                        final long sleepDuration = remaining > 0 ? remaining : freq;
                        Thread thread = new Thread(() -> {
                            try {
                                Thread.sleep(sleepDuration);
                            } catch (InterruptedException e) {
                                return;
                            }
                            
                            // Writes only if a request arrived after the last completed write, so
                            // an immediate write made during the sleep turns this into a skip.
                            if (writePendingTime > lastWrite) {
                                write(true);
                            } else {
                                log.debug("SKIP - already recently written.");
                            }
                            writePendingTime = null;
                        });
                        thread.setDaemon(true);
                        thread.start();
                        log.debug("WAIT - spawned thread to write app.log in " + Time.getLoggingElapsedTimeShortString(sleepDuration));
                    } else {
                        // Refreshing the pending time makes the waiting thread's comparison with
                        // lastWrite still succeed, so this request is covered by that later write.
                        writePendingTime = Time.getNowInMillis();
                        log.debug("PENDING - will be written soon.");
                    }
                    return;
                }
            }
            // A null or blank path from writeDetails means the finally block writes no file.
            logPath = writeDetails();
        } catch (Throwable e) {
            log.warn("Unable to write a complete app.log file. " + e.getMessage(), e);
        } finally {
            if (StringUtils.isNotBlank(logPath)) {
                try {
                    builder.append(NEWLINE).append(LINE);
                    fileUtilityService.writeBytesDurable(logPath + "/app.log", builder.toString().getBytes());
                    // The builder is emptied only after a successful write, so the next report
                    // starts fresh.
                    builder.setLength(0);
                    WriteLogger.log(AppLogWriter.class.getSimpleName() + ":" + logPath + "/app.log");
                    lastWrite = now;
                    log.info("WRITE app.log in " + sw.toString());
                } catch (Throwable e) {
                    log.warn("Unable to write app.log file. " + e.getMessage(), e);
                }
            }
            // Always reached after the lock was acquired above, so the lock is released even when
            // writing fails.
            inprogress.unlock();
            log.trace(getClass().getSimpleName(), "write");
        }
    }

    protected abstract String writeDetails() throws Exception;

    /**
     * Formats a millisecond setting; a null value yields an empty string, which an excludable line
     * then drops.
     */
    String dur(ConfigItem<Long> config) {
        Long longValue = config.getValue();
        if (longValue != null) {
            return Time.getLoggingElapsedTimeShortString(longValue);
        } else {
            return "";
        }
    }

    /**
     * Converts minutes to milliseconds before formatting, e.g. 5 becomes 300000 ms.
     */
    String durMin(ConfigItem<Integer> config) {
        Integer value = config.getValue();
        if (value != null) {
            return Time.getLoggingElapsedTimeShortString(value.intValue() * 60 * 1000L);
        } else {
            return "";
        }
    }

    /**
     * Main sections put star lines above and below the name; other sections get a dash line above
     * only.
     */
    void header(String name, boolean mainSection) {
        builder.append(NEWLINE);
        if (mainSection)
            builder.append(NEWLINE).append(LINE);
        else
            builder.append("---------------------------------------------------------------------------------------------------").append(NEWLINE);
        builder.append(name).append(NEWLINE);
        if (mainSection)
            builder.append(LINE);
    }

    protected void line(final String name, Object value) {
        line(name, value, false);
    }

    protected void line(final String name, Object value, boolean excludable) {
        // Excludable values that are null or blank are skipped entirely; otherwise a null value
        // prints as an empty string.
        if (excludable && (value == null || !StringUtils.isNotBlank(value.toString()))) {
            return;
        }
        String vstr = value != null ? value.toString() : "";
        builder.append(name).append(" = ").append(vstr).append(NEWLINE);
    }

}
