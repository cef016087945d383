package com.ixlatra.common.util;

import com.renrilin.utils.Formatter;

import java.io.File;

/**
 * Text forms of sizes, dates and paths as the service shows them.
 */
public final class CPFormatter {

    private static final String LONG_DATE_FORMAT = "EEEE, MMMM d, yyyy h:mm a";

    private CPFormatter() {
    }

    public static String getFileSizeString(long bytes) {
        return Formatter.getFileSizeString(bytes);
    }

    public static String getLongDateString(long millis) {
        return Formatter.getDateString(millis, LONG_DATE_FORMAT);
    }

    /**
     * The absolute path; null for no file.
     */
    public static String getPath(File file) {
        return file == null ? null : file.getAbsolutePath();
    }
}
