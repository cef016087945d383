/*
 * Static helpers that write one line per backed-up or removed file to the custom backup log, plus
 * free-form info and warning messages. The event overloads take the target GUID, file and version
 * from a backup event and pass them to the private logFile, which builds the line. The public
 * logFile takes every field directly and formats them with placeholders.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;
import com.renrilin.utils.LangUtils;

/**
 * Writes the backup files log: on a per file basis, path, size and bytes sent.
 */
public class BackupFilesLogger {
    private static final Logger backupFilesLog = LoggerFactory.getCustomLogger().getBackupLogger();

    public static void info(long destinationGuid, String msg){
        // Messages that LangUtils.hasValue rejects are dropped; any other message is prefixed with
        // the destination GUID and a space.
        if(LangUtils.hasValue(msg)){
            backupFilesLog.info(destinationGuid + " " + msg);
        }
    }

    public static void info(FileBackupDoneEvent event){
        if(event != null){
            long guid = event.getBackupEntity().getTargetId();
            IBackupFile backupFile = event.getFileVersion().getBackupFile();
            Version version = event.getFileVersion().getVersion();
            logFile(guid, backupFile, version, event);
        }
    }

    public static void info(FileRemoveDoneEvent event){
        if(event != null){
            long guid = event.getBackupEntity().getTargetId();
            IBackupFile backupFile = event.getBackupFile();
            // A null version makes the private logFile print "removed" where a size would go.
            Version version = null;
            logFile(guid, backupFile, version, event);
        }
    }

    public static void logFile(BackupSessionId backupSessionId, FileId fileId, SHA256Value checksumSHA256, FileType fileType, String filePath, long fileSize, long dataBytesSent, long metadataBytesSent, boolean deleted, boolean removed) {
        // The bracketed column shows "removed" if removed is true, else "deleted" if deleted is
        // true, else the size. With both flags true it reads (removed).
        backupFilesLog.info("{} {} {} {} {} ({}) {} {}", backupSessionId, fileId, checksumSHA256, fileType, filePath, removed ? "removed" : (deleted ? "deleted" : fileSize), dataBytesSent, metadataBytesSent);
    }

    public static void logFileError(String filePath, String error) {
        backupFilesLog.warn("{}: {}", filePath, error);
    }

    private static void logFile(long guid, IBackupFile backupFile, Version version, ABackupEntityEvent event){
        String details = null;
        // Delta statistics exist only for backup-done events, and when present they are appended
        // after a leading space.
        if(event instanceof FileBackupDoneEvent){
            DeltaBlockStats deltaStats = ((FileBackupDoneEvent)event).getDeltaStats();
            if(deltaStats != null){
                details = " " + deltaStats.toOutputString();
            }
        }
        // Directories get no bracketed column. Example: GUID 42 and a 1024-byte file version with
        // no delta stats give "42 <fileId> <type> <path> (1024)".
        String msg = guid + " " + backupFile.getFileId() + " " + backupFile.getFileType() + " " + backupFile.getSourcePath() + (!backupFile.isDirectory() ? " ("+(version != null ? (version.isDeleted() ? "deleted" : version.getSourceLength()) : "removed")+")" : "") + (details != null ? details : "");
        backupFilesLog.info(msg);
    }

    public static void warning(long destinationGuid, String msg) {
        if(LangUtils.hasValue(msg)){
            backupFilesLog.warn(destinationGuid + " " + msg);
        }
    }
}
