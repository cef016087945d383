// Stand-in for the vendor's logging library, written from its callers: hands on to log4j2.
package com.renrilin.logging;

import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * A log4j2 logger with an optional line prefix. Messages take "{}" parameters; a trailing Throwable
 * that no "{}" consumes is logged with its stack. Line breaks in a message are escaped, except in
 * the *WithNewlines methods.
 */
public class Logger {

    private static final String FQCN = Logger.class.getName();

    /** True on a thread while it writes a log line; standard out and error written meanwhile bypass the logs. */
    static final ThreadLocal<Boolean> WRITING = ThreadLocal.withInitial(() -> false);

    private final ExtendedLogger delegate;
    private final String prefix;

    Logger(final ExtendedLogger delegate, final String prefix) {
        this.delegate = delegate;
        this.prefix = prefix == null ? "" : prefix;
    }

    public void trace(final Object msg, final Object... args) {
        log(Level.TRACE, msg, args, false);
    }

    public void debug(final Object msg, final Object... args) {
        log(Level.DEBUG, msg, args, false);
    }

    /** The suppliers are called only when TRACE is enabled. */
    public void trace(final String msg, final Supplier<?>... suppliers) {
        logSupplied(Level.TRACE, msg, suppliers);
    }

    /** The suppliers are called only when DEBUG is enabled. */
    public void debug(final String msg, final Supplier<?>... suppliers) {
        logSupplied(Level.DEBUG, msg, suppliers);
    }

    public void info(final Object msg, final Object... args) {
        log(Level.INFO, msg, args, false);
    }

    public void warn(final Object msg, final Object... args) {
        log(Level.WARN, msg, args, false);
    }

    public void error(final Object msg, final Object... args) {
        log(Level.ERROR, msg, args, false);
    }

    public void log(final Level level, final String msg, final Object... args) {
        log(level, msg, args, false);
    }

    public void traceWithNewlines(final String msg, final Object... args) {
        log(Level.TRACE, msg, args, true);
    }

    public void debugWithNewlines(final String msg, final Object... args) {
        log(Level.DEBUG, msg, args, true);
    }

    public void infoWithNewlines(final String msg, final Object... args) {
        log(Level.INFO, msg, args, true);
    }

    public void warnWithNewlines(final String msg, final Object... args) {
        log(Level.WARN, msg, args, true);
    }

    public void errorWithNewlines(final String msg, final Object... args) {
        log(Level.ERROR, msg, args, true);
    }

    /** Logs at INFO; the stack of t is added only while DEBUG is enabled. */
    public void infoWithDebugStack(final String msg, final Throwable t, final Object... args) {
        withStack(Level.INFO, Level.DEBUG, msg, t, args);
    }

    /** Logs at WARN; the stack of t is added only while DEBUG is enabled. */
    public void warnWithDebugStack(final String msg, final Throwable t, final Object... args) {
        withStack(Level.WARN, Level.DEBUG, msg, t, args);
    }

    /** Logs at DEBUG; the stack of t is added only while TRACE is enabled. */
    public void debugWithTraceStack(final String msg, final Throwable t, final Object... args) {
        withStack(Level.DEBUG, Level.TRACE, msg, t, args);
    }

    /** The message with its "{}" replaced by the objects, as a log line would show it. */
    public static String processObjects(final String msg, final Object... objects) {
        return new ParameterizedMessage(msg, objects).getFormattedMessage();
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    private void logSupplied(final Level level, final String msg, final Supplier<?>[] suppliers) {
        if (delegate.isEnabled(level)) {
            final Object[] args = new Object[suppliers.length];
            for (int i = 0; i < suppliers.length; i++) {
                args[i] = suppliers[i].get();
            }
            log(level, msg, args, false);
        }
    }

    private void withStack(final Level level, final Level stackLevel, final String msg, final Throwable t,
                           final Object[] args) {
        if (delegate.isEnabled(level)) {
            final String text = new ParameterizedMessage(msg, args).getFormattedMessage();
            final String line = prefix + escapeNewlines(text) + (t != null ? " " + t : "");
            write(level, line, delegate.isEnabled(stackLevel) ? t : null);
        }
    }

    private void log(final Level level, final Object msg, final Object[] args, final boolean keepNewlines) {
        if (!delegate.isEnabled(level)) {
            return;
        }
        final String text;
        Throwable thrown = null;
        if (msg instanceof Throwable && (args == null || args.length == 0)) {
            thrown = (Throwable) msg;
            text = String.valueOf(msg);
        } else {
            final ParameterizedMessage pm = new ParameterizedMessage(String.valueOf(msg), args);
            text = pm.getFormattedMessage();
            thrown = pm.getThrowable();
        }
        final String line = prefix + (keepNewlines ? text : escapeNewlines(text));
        write(level, line, thrown);
    }

    private void write(final Level level, final String line, final Throwable thrown) {
        final boolean outer = !WRITING.get();
        WRITING.set(true);
        try {
            delegate.logMessage(FQCN, level, null, new SimpleMessage(line), thrown);
        } finally {
            if (outer) {
                WRITING.set(false);
            }
        }
    }

    private static String escapeNewlines(final String text) {
        if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return text.replace("\r", "\\r").replace("\n", "\\n");
    }
}
