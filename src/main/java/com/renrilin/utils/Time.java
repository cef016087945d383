package com.renrilin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Ticker;

/**
 * The service's clock: the system clock moved by an offset that the time command sets, so the whole
 * service can be run at another time. Also formats and parses times and durations; date formats are
 * pooled per thread for the current default locale.
 */
public class Time {

    private static final String DEFAULT_FORMAT = "MM/dd/yy hh:mm:ss.SSSa";

    private static volatile long offsetMillis = 0L;

    private static volatile ThreadLocal<Map<String, SimpleDateFormat>> formatPool = newPool();

    public static long getNowInMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public static Date getNow() {
        return new Date(getNowInMillis());
    }

    public static LocalDateTime now() {
        return toLocalDateTime(getNowInMillis());
    }

    public static LocalDateTime toLocalDateTime(final long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    /** Moves the clock by the given milliseconds from the real time. */
    public static void setOffset(final long millis) {
        offsetMillis = millis;
    }

    /** Sets the clock to the given date; it keeps running from there. */
    public static void setNow(final Date date) {
        offsetMillis = date.getTime() - System.currentTimeMillis();
    }

    /** Puts the clock back to the real time. */
    public static void resetNow() {
        offsetMillis = 0L;
    }

    /** A Guava cache ticker that follows this clock. */
    public static Ticker getTestableGuavaCacheTicker() {
        return new Ticker() {
            @Override
            public long read() {
                return TimeUnit.MILLISECONDS.toNanos(getNowInMillis());
            }
        };
    }

    /** Drops the pooled date formats, so formats made from now on use the current default locale. */
    public static void reinitializePool() {
        formatPool = newPool();
    }

    public static String getCurrentTimeString(final String format) {
        return getTimeString(getNow(), format);
    }

    public static String getTimeString(final long millis) {
        return getTimeString(new Date(millis), DEFAULT_FORMAT);
    }

    public static String getTimeString(final Date date, final String format) {
        return getFormat(format).format(date);
    }

    public static Date parseDateFromString(final String format, final String text) throws ParseException {
        return getFormat(format).parse(text);
    }

    /** The date at midnight of the given day, in the default time zone. */
    public static Date getDatePart(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date moved by amount of the Calendar field. */
    public static Date add(final Date date, final int field, final int amount) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** For example "2 days 3 hours", "5 minutes 10 seconds" or "0 seconds": the two largest units. */
    public static String getElapsedTimeString(final long millis) {
        final long[] values = split(millis);
        final String[] names = {"day", "hour", "minute", "second"};
        final StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < 4 && shown < 2; i++) {
            if (values[i] > 0 || (shown > 0)) {
                if (values[i] > 0) {
                    appendUnit(sb, values[i], names[i]);
                }
                shown++;
            }
        }
        return sb.length() == 0 ? "0 seconds" : sb.toString();
    }

    /** For example "1d2h3m4.567s", "3m4.567s" or "120ms". */
    public static String getLoggingElapsedTimeShortString(final long millis) {
        if (Math.abs(millis) < 1000) {
            return millis + "ms";
        }
        final long[] v = split(millis);
        final StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
        if (v[0] > 0) {
            sb.append(v[0]).append('d');
        }
        if (v[0] > 0 || v[1] > 0) {
            sb.append(v[1]).append('h');
        }
        if (v[0] > 0 || v[1] > 0 || v[2] > 0) {
            sb.append(v[2]).append('m');
        }
        return sb.append(String.format("%d.%03ds", v[3], v[4])).toString();
    }

    /** For example "1 day 2 hours 3 minutes 4.567 seconds". */
    public static String getLoggingElapsedTimeLongString(final long millis) {
        final long[] v = split(millis);
        final StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
        if (v[0] > 0) {
            appendUnit(sb, v[0], "day");
        }
        if (v[1] > 0) {
            appendUnit(sb, v[1], "hour");
        }
        if (v[2] > 0) {
            appendUnit(sb, v[2], "minute");
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
            sb.append(' ');
        }
        return sb.append(String.format("%d.%03d seconds", v[3], v[4])).toString();
    }

    /** Hours, minutes and seconds as "h:mm:ss", for example "26:03:04". */
    public static String getLoggingElapsedTimeMachineReadable(final long millis) {
        final long seconds = Math.abs(millis) / 1000;
        return String.format("%s%d:%02d:%02d", millis < 0 ? "-" : "", seconds / 3600, (seconds / 60) % 60,
                             seconds % 60);
    }

    private static long[] split(final long millis) {
        final long ms = Math.abs(millis);
        return new long[] {ms / 86_400_000L, (ms / 3_600_000L) % 24, (ms / 60_000L) % 60, (ms / 1000L) % 60,
                ms % 1000};
    }

    private static void appendUnit(final StringBuilder sb, final long value, final String name) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
            sb.append(' ');
        }
        sb.append(value).append(' ').append(name);
        if (value != 1) {
            sb.append('s');
        }
    }

    private static SimpleDateFormat getFormat(final String format) {
        return formatPool.get().computeIfAbsent(format, SimpleDateFormat::new);
    }

    private static ThreadLocal<Map<String, SimpleDateFormat>> newPool() {
        return ThreadLocal.withInitial(HashMap::new);
    }
}
