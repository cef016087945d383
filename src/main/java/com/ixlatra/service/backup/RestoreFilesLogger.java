package com.ixlatra.service.backup;

import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

/**
 * Static class for logging all restored files that get restored by the local client
 */
public class RestoreFilesLogger {

    /**
     * Restored files go to a separate restore log, not to the class logger.
     */
    private static final Logger restoreFilesLog = LoggerFactory.getCustomLogger().getRestoreLogger();

    /**
     * Logs restored file name.  Backup GUID is also printed.  Nothing is logged for an empty message.
     */
    public static void info(long destinationGuid, String msg) {
        // Null or empty messages are skipped, so no line holds only the GUID.
        if (LangUtils.hasValue(msg)) {
            restoreFilesLog.info(destinationGuid + " " + msg);
        }
    }

    /**
     * Logs restored file name taken from the event.  Backup GUID is also printed.
     */
    public static void info(AFileVersionEvent event) {
        if (event != null) {
            // Only a null event is skipped. The nested getters must not return null.
            String msg = event.getBackupEntity().getTargetId() + " " + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.info(msg);
        }
    }

    /**
     * Warns possible file name.
     */
    public static void warning(long destinationGuid, String msg) {
        if (LangUtils.hasValue(msg)) {
            restoreFilesLog.warn(destinationGuid + " " + msg);
        }
    }

    /**
     * Warns possible file name.
     */
    public static void warning(AFileVersionEvent event) {
        if (event != null) {
            String msg = event.getBackupEntity().getTargetId() + " " + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.warn(msg);
        }
    }
}
