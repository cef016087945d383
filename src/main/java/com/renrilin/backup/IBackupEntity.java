package com.renrilin.backup;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;

/** One end of a backup between this computer and another: a client (we back up) or a server. */
public interface IBackupEntity {

    /** Why an entity is dropped from its session. */
    enum DisconnectReason {
        SWAP_BACKUP_CLIENT,
        CLOSED
    }

    /** Why an entity's session is closed. */
    enum CloseSessionReason {
        CLOSING_ENTITY,
        UNAUTHORIZED_FOR_TOO_LONG,
        VALIDATING_FOR_TOO_LONG,
        BACKUP_STALLED
    }

    boolean isBackupClient();

    boolean isSameOwner();

    boolean isChild();

    boolean isThisComputer();

    /** The backup goes to a destination on this computer. */
    boolean isLocalBackup();

    void connectToSession(ISession session);

    boolean disconnectFromSession(ISession session, DisconnectReason disconnectReason);

    int getDistance();

    int compareDistance(IBackupEntity other);

    long getConnectTime();

    void closeEntity(DisconnectReason disconnectReason);

    long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles);

    boolean isConnected();

    boolean isAuthorized();

    boolean isUsingForBackup();

    boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest);

    BackupStats getStats();

    void sendEvent(IBackupEvent event);

    void sendEventSynchronously(IBackupEvent event);

    ISession getSession();

    long getSessionId();

    void closeSession(CloseSessionReason closeSessionReason);

    void closeSession(CloseSessionReason closeSessionReason, Throwable exception);

    void sendMessage(IMessage message) throws MessageException;

    BackupId getBackupId();

    long getSourceId();

    long getTargetId();

    String getIdPair();

    long getRemoteId();

    boolean isInUse();

    boolean isBackingUp();

    boolean isRemoteRestoring();

    RestoreStats getRemoteRestoreStats();

    BackupManager getBackupManager();

    void backupReady(BackupNotReadyCode bnrCode);

    void backupNotReady(BackupNotReadyCode bnrCode);

    MessageRequestGuid searchFileVersions(BackupQueryData bqd, String searchRegex, boolean fileNameOnly,
            BackupCiphers backupCiphers, FileVersionSetBatch batch);

    void closeArchiveFiles();

    String getArchiveFolderPath();

    void dumpState();

    void logAndClose(String msg, Throwable e);
}
