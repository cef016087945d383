package com.renrilin.backup;

import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.hash.IDigestValue;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.messaging.MessageException;

import java.io.IOException;

/** This computer backing up to a target, and restoring from it. */
public interface IBackupClient extends IBackupEntity {

    ArchiveType getArchiveType();

    ComputerGuid getSourceGuid();

    DestinationGuid getTargetGuid();

    void setSendUnencryptedPath(boolean sendUnencryptedPath);

    void authorize();

    void verifyBlockManifest(boolean deep);

    void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV);

    void repairFileManifest();

    boolean isBlacklisted();

    boolean isBackupReady();

    /** The backup config has been received, so this client may connect and back up. */
    default boolean isConfigValidForBackup() {
        return getBackupManager().isConfigValid();
    }

    @Override
    BackupClientStats getStats();

    boolean isArchiveBeingMaintained();

    boolean isAuthority();

    void setAuthority(boolean authority);

    boolean isCloud();

    void setValidationNeeded(boolean validationNeeded, boolean v3RecoveryRequired);

    void setCacheMaintenanceStats(ArchiveMaintenanceStats stats);

    void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

    void stopBackup(BackupStopCode stopBackupCode);

    void updateAndSendBackupUsageStats(boolean sendToAuthority, boolean done, Long... backupSetIds);

    void setNextBackupTimestamp(Long backupSetId, String msg);

    void setResumeTimestamp(Long backupSetId, long resumeTimestamp);

    void validateManifest();

    void replaceManifest();

    void clearManifest();

    void dataKeyChanged(IDigestValue dataKeyChecksum);

    void maintainArchive(boolean required);

    RestoreJob getRestoreJob();

    void setRestoreJob(RestoreJob restoreJob);

    void stopRestore(boolean canceled);

    void shutdownRestore();

    void restoreStarted();

    void restoreStopped(boolean completed, boolean error, long sessionTimestamp);

    void restoreNotReady();

    void fileRestoreStarted(SecureFileVersion sfv, short ruleId, int numBlocks, RestoreMetadata restoreMetadata);

    void fileRestoreFailed(SecureFileVersion sfv);

    void restoreBackupData(BackupData backupData);

    void getChildrenFileVersions(BackupQueryData bqd) throws IOException;

    void getAllVersions(BackupQueryData bqd) throws IOException;

    void cancelSearchFileVersions(int jobId, long sourceId);

    void getFileContents(BackupQueryData bqd) throws MessageException;

    void deleteBackupFileTodoSet(Long setId);

    boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats);

    void setBackupSystemStarted(boolean isStarted);

    void sendBackupReadyCheck();

    void clearArchiveFileCache();

    void resetArchiveProperties();

    BackupStats initArchiveStats();

    long getLastBackupTimestamp() throws IOException;

    void logArchiveInfo();

    void deleteArchiveFiles();

    boolean initializeArchive();

    BackupNotReadyCode getBackupNotReadyCode();

    void sendStartRestoreMessage(RestoreJob restoreJob) throws MessageException;

    void sendStopRestoreMessage(RestoreJob restoreJob) throws MessageException;
}
