// Stand-in for the vendor's logging library, written from its callers: hands on to log4j2.
package com.renrilin.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Loggers by class (with an optional line prefix) and the service's named logs: history.log,
 * backup_files.log, restore_files.log and threads.log go to the log4j2 loggers "history",
 * "backup_files", "restore_files" and "threads".
 */
public class LoggerFactory {

    private static final CustomLogger CUSTOM_LOGGER = new CustomLogger();

    public static Logger getLogger(final Class<?> clazz) {
        return getLogger(clazz, null);
    }

    public static Logger getLogger(final Class<?> clazz, final String prefix) {
        return new Logger(LogManager.getContext(false).getLogger(clazz.getName()), prefix);
    }

    static Logger getLogger(final String name) {
        return new Logger(LogManager.getContext(false).getLogger(name), null);
    }

    public static CustomLogger getCustomLogger() {
        return CUSTOM_LOGGER;
    }

    /**
     * From now on each line written to System.out goes to the log "stdout" at INFO, and System.err
     * at WARN. A line written while a log line is being written (by a console appender) goes to
     * the original stream.
     */
    public static void redirectStandardOutAndError() {
        System.setOut(new PrintStream(new LineLogStream(getLogger("stdout"), Level.INFO, System.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new LineLogStream(getLogger("stderr"), Level.WARN, System.err), true, StandardCharsets.UTF_8));
    }

    public static class CustomLogger {
        private final ThreadDumpLogger threadDumpLogger = new ThreadDumpLogger();

        public ThreadDumpLogger getThreadDumpLogger() {
            return threadDumpLogger;
        }

        public Logger getHistoryLogger() {
            return getLogger("history");
        }

        public Logger getBackupLogger() {
            return getLogger("backup_files");
        }

        public Logger getRestoreLogger() {
            return getLogger("restore_files");
        }
    }

    public static class ThreadDumpLogger {
        private final Logger comLog = LoggerFactory.getLogger(ThreadDumpLogger.class);
        private final Logger threadsLog = LoggerFactory.getLogger("threads");

        /** Writes a dump of every live thread to the threads log and the service log. */
        public void dumpThreadsToComAndThreadLogs() {
            final StringBuilder sb = new StringBuilder();
            final ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
            for (ThreadInfo info : infos) {
                sb.append(info.getThreadName()).append(" id=").append(info.getThreadId()).append(' ')
                  .append(info.getThreadState());
                if (info.getLockName() != null) {
                    sb.append(" on ").append(info.getLockName());
                }
                if (info.getLockOwnerName() != null) {
                    sb.append(" owned by ").append(info.getLockOwnerName());
                }
                sb.append('\n');
                for (StackTraceElement e : info.getStackTrace()) {
                    sb.append("\tat ").append(e).append('\n');
                }
                sb.append('\n');
            }
            final String dump = sb.toString();
            threadsLog.infoWithNewlines("THREAD DUMP, {} threads\n{}", infos.length, dump);
            comLog.infoWithNewlines("THREAD DUMP, {} threads\n{}", infos.length, dump);
        }
    }

    private static class LineLogStream extends OutputStream {
        private final Logger log;
        private final Level level;
        private final PrintStream original;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineLogStream(final Logger log, final Level level, final PrintStream original) {
            this.log = log;
            this.level = level;
            this.original = original;
        }

        @Override
        public synchronized void write(final int b) {
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                line.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            flushLine();
        }

        private void flushLine() {
            if (line.size() == 0) {
                return;
            }
            final String text = line.toString(StandardCharsets.UTF_8);
            line.reset();
            if (Logger.WRITING.get()) {
                original.println(text);
            } else {
                log.log(level, "{}", text);
            }
        }
    }
}
