/*
 * Writes history messages looked up by key in the "txt" resource bundle and formatted with
 * MessageFormat. Each message goes to a dedicated history logger in the default locale, and the
 * English version goes to the regular log with a prefix. init, which loads the bundles and obtains
 * the history logger, must run first, because lookups return null until the bundles exist. getFile
 * chooses the newer of a history file and its ".0" rotation, and getPluralString picks a zero, one
 * or many text by count.
 */
package com.ixlatra.service.history;

import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class HistoryLogger {

    private static final Logger log = LoggerFactory.getLogger(HistoryLogger.class);
    private static final String BUNDLE_NAME = "txt";

    /**
     * Both bundles stay null until reinitBundle runs; while they are null, getString returns null,
     * and info and warning log nothing.
     */
    private static ResourceBundle BASE_RESOURCE_BUNDLE;
    private static ResourceBundle RESOURCE_BUNDLE;
    private static final String PREFIX = "HISTORY:: ";//nonNLS

    public static final String DATE_FORMAT = "MM/dd/yy hh:mma";//nonNLS
    public static final String QUOTE = "!";//nonNLS
    public static final String EMPTY = "";//nonNLS

    private static Logger historyLog;
    /**
     * Protected and non-final, so code in this package or in subclasses can replace the service
     * used by getFile.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();


    /**
     * If the custom history logger cannot be obtained, historyLog stays null and messages go only
     * to the regular log.
     */
    public static void init() {
        reinitBundle();
        try {
            historyLog = LoggerFactory.getCustomLogger().getHistoryLogger();

        } catch (final Throwable e) {
            final DebugException de = new DebugException("Unable to initialize HistoryLogger, " + e.toString(), e);
            log.warn(de.toString(), de);
            historyLog = null;
        }
    }

    public static void reinitBundle() {
        // The default-locale bundle supplies the history text, and the English bundle supplies the
        // regular log line.
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        BASE_RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);
    }

    /**
     * Chooses between the base file and its ".0" sibling: when both exist the one modified later
     * wins, a tie goes to ".0", and when neither exists the base file is returned anyway.
     */
    public static File getFile(String fullHistoryFilename) {
        final File historyFile0 = fileUtilityService.newFile(fullHistoryFilename);
        final File historyFile1 = fileUtilityService.newFile(fullHistoryFilename + ".0");
        if (historyFile0.exists() && historyFile1.exists()) {
            if (historyFile0.lastModified() > historyFile1.lastModified()) {
                return historyFile0;
            } else {
                return historyFile1;
            }
        } else if (historyFile0.exists()) {
            return historyFile0;
        } else if (historyFile1.exists()) {
            return historyFile1;
        }
        return historyFile0;
    }


    /**
     * The localized message decides whether anything is logged, so a key missing from the
     * localized bundle suppresses both writes.
     */
    public static void info(String name, Object... objects) {
        final String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.info(msg);
            }
            // also write the English message to the regular log
            log.info(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static void warning(String name, Object... objects) {
        final String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.warn(msg);
            }
            // also write the English message to the regular log
            log.warn(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static String getString(String key, Object... objects) {
        return getString(key, RESOURCE_BUNDLE, objects);
    }

    public static String getString(String key, ResourceBundle bundle, Object... objects) {
        if (bundle != null && LangUtils.hasValue(key)) {
            try {
                // A key starting with "!" is returned as literal text without a lookup, e.g.
                // "!Done" gives "Done", though a bundle is still required.
                if (key.startsWith(QUOTE)) {
                    return key.substring(1);
                }
                final String format = bundle.getString(key);
                // With no arguments the raw pattern is returned, so MessageFormat quoting such as
                // doubled apostrophes is not processed; with arguments it is.
                if (objects.length < 1) {
                    return format;
                } else {
                    final String message = MessageFormat.format(format, objects);

                    return message;
                }
            } catch (final MissingResourceException e) {
                // A missing key returns null instead of throwing.
                return null;
            }
        }
        return null;
    }

    /**
     * Returns 'zero|one|many' message including files count.
     *
     * @param files - Number of files.
     * @return 'zero|one|many' message including files count.
     */
    public static String getPluralString(String key, long files) {
        // ChoiceFormat picks the last limit not above the count: 0 gives ".none", 1 gives ".one",
        // 2 or more gives ".many", and a negative count falls back to ".none".
        final double[] limits = { 0, 1, 2 };
        final String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        final ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        final MessageFormat messageFormat = new MessageFormat("{0}"); //$NON-NLS-1$
        // Because the subformat is a ChoiceFormat, a chosen string containing braces is formatted
        // again with the same argument, so a ".many" text of "{0} files" gives "3 files" for 3.
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }
}
