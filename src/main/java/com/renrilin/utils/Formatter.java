package com.renrilin.utils;

import java.util.Date;

import com.renrilin.io.Byte;

/**
 * Text forms of sizes, rates, durations and dates for logs and messages.
 */
public class Formatter {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String[] BIT_UNITS = {"b", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb"};

    /** Bytes in binary units with one decimal, for example "1.5 MB". */
    public static String getFileSizeString(final long bytes) {
        return format(bytes, 1024, BYTE_UNITS, true);
    }

    /** Bytes as bits in binary units with one decimal, for example "12.0 Mb". */
    public static String getFileSizeStringAsBits(final long bytes) {
        return format(bytes * 8, 1024, BIT_UNITS, true);
    }

    /** Bytes in decimal (1000) or binary (1024) units, with one decimal or rounded to whole units. */
    public static String getSizeString(final long bytes, final Byte.Type type, final boolean withDecimal) {
        return format(bytes, base(type), BYTE_UNITS, withDecimal);
    }

    /** Bytes as bits in decimal (1000) or binary (1024) units, with one decimal or rounded to whole units. */
    public static String getSizeStringAsBits(final long bytes, final Byte.Type type, final boolean withDecimal) {
        return format(bytes * 8, base(type), BIT_UNITS, withDecimal);
    }

    /** For example "2 minutes 5 seconds". */
    public static String getDurationString(final long millis) {
        return Time.getElapsedTimeString(millis);
    }

    public static String getDateString(final long millis, final String format) {
        return Time.getTimeString(new Date(millis), format);
    }

    private static int base(final Byte.Type type) {
        return type == Byte.Type.Decimal ? 1000 : 1024;
    }

    private static String format(final long amount, final int base, final String[] units, final boolean withDecimal) {
        double value = Math.abs((double) amount);
        int unit = 0;
        while (value >= base && unit < units.length - 1) {
            value /= base;
            unit++;
        }
        final String sign = amount < 0 ? "-" : "";
        if (unit == 0) {
            return sign + (long) value + " " + units[0];
        }
        return sign + (withDecimal ? String.format("%.1f", value) : String.valueOf(Math.round(value))) + " " + units[unit];
    }
}
