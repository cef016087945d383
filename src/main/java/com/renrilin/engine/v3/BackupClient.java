/*
 * Gives callers one IBackupClient type whatever the archive version, by delegating to a single
 * client fixed at construction. Code that needs version-specific features calls the V1 or V3
 * provider method, and a null answer means the delegate is not that type. Apart from toString and
 * the two provider methods, each method passes its arguments straight through. It returns the
 * delegate's result, or lets its exception escape, unchanged.
 */
package com.renrilin.engine.v3;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupClientV1Provider;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.hash.IDigestValue;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Wraps either a V1 or a V3 backup client and forwards every call to it. The concrete client is
 * reachable through the V1 and V3 provider interfaces.
 */
public class BackupClient implements IBackupClient, IBackupClientV1Provider, IBackupClientV3Provider {

    /**
     * The actual delegate. Will be either V1 or V3.
     */
    private final IBackupClient delegate;

    /**
     * The delegate never changes for the wrapper's lifetime, so the archive version it stands for
     * is fixed. A null delegate is rejected here with NullPointerException instead of failing
     * later in the first forwarded call.
     */
    public BackupClient(IBackupClient delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public BackupClientV1 getBackupClientV1() {
        // Callers hold only this wrapper, so an instanceof BackupClientV1 test on it is always
        // false. This method is the way to reach the V1 client, and it returns null when the
        // delegate is not one. BackupClientV1OrV3MessageFactory treats that null as the V3 case.
        return delegate instanceof BackupClientV1 ? (BackupClientV1) delegate : null;
    }

    @Override
    public BackupClientV3 getBackupClientV3() {
        // The constructor accepts any non-null IBackupClient, so this method and getBackupClientV1
        // both return null when the delegate is neither V1 nor V3.
        return delegate instanceof BackupClientV3 ? (BackupClientV3) delegate : null;
    }

    @Override
    public ArchiveType getArchiveType() {
        // The wrapper keeps no state and adds no locking. Thread-safety, ordering and failure
        // behaviour of each forwarded call are therefore those of the delegate.
        return delegate.getArchiveType();
    }

    @Override
    public boolean isBackupClient() {
        return delegate.isBackupClient();
    }

    @Override
    public boolean isSameOwner() {
        return delegate.isSameOwner();
    }

    @Override
    public boolean isChild() {
        return delegate.isChild();
    }

    @Override
    public boolean isThisComputer() {
        return delegate.isThisComputer();
    }

    @Override
    public void connectToSession(final ISession session) {
        // The wrapper holds no session reference of its own; session state lives only in the
        // delegate.
        delegate.connectToSession(session);
    }

    @Override
    public boolean disconnectFromSession(final ISession session, final DisconnectReason disconnectReason) {
        return delegate.disconnectFromSession(session, disconnectReason);
    }

    @Override
    public void setSendUnencryptedPath(boolean sendUnencryptedPath) {
        delegate.setSendUnencryptedPath(sendUnencryptedPath);
    }

    @Override
    public void authorize() {
        delegate.authorize();
    }

    @Override
    public boolean isLocalBackup() {
        return delegate.isLocalBackup();
    }

    @Override
    public int getDistance() {
        return delegate.getDistance();
    }

    @Override
    public int compareDistance(final IBackupEntity other) {
        // The other entity is passed as-is. If it is itself a BackupClient wrapper, the delegate
        // compares against that wrapper, not the client inside it.
        return delegate.compareDistance(other);
    }

    @Override
    public long getConnectTime() {
        return delegate.getConnectTime();
    }

    @Override
    public void closeEntity(final DisconnectReason disconnectReason) {
        delegate.closeEntity(disconnectReason);
    }

    @Override
    public long dumpManifest(final long dumpTimestamp, final boolean includeDetails, final boolean decryptFiles) {
        return delegate.dumpManifest(dumpTimestamp, includeDetails, decryptFiles);
    }

    @Override
    public void verifyBlockManifest(boolean deep) {
        delegate.verifyBlockManifest(deep);
    }

    @Override
    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
        delegate.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
    }

    @Override
    public void repairFileManifest() {
        delegate.repairFileManifest();
    }

    @Override
    public boolean isConnected() {
        // Status queries like this one read the delegate on every call and are never cached here,
        // so they reflect changes made through any reference to the delegate.
        return delegate.isConnected();
    }

    @Override
    public boolean isBlacklisted() {
        return delegate.isBlacklisted();
    }

    @Override
    public boolean isBackupReady() {
        return delegate.isBackupReady();
    }

    @Override
    public boolean isAuthorized() {
        return delegate.isAuthorized();
    }

    @Override
    public boolean isUsingForBackup() {
        return delegate.isUsingForBackup();
    }

    @Override
    public BackupClientStats getStats() {
        return delegate.getStats();
    }

    @Override
    public RestoreStats getRemoteRestoreStats() {
        return delegate.getRemoteRestoreStats();
    }

    @Override
    public void sendEvent(IBackupEvent event) {
        delegate.sendEvent(event);
    }

    @Override
    public void sendEventSynchronously(IBackupEvent event) {
        delegate.sendEventSynchronously(event);
    }

    @Override
    public ISession getSession() {
        // Nothing is cached, so each call returns the delegate's current session and id.
        return delegate.getSession();
    }

    @Override
    public long getSessionId() {
        return delegate.getSessionId();
    }

    @Override
    public void closeSession(final CloseSessionReason closeSessionReason) {
        delegate.closeSession(closeSessionReason);
    }

    @Override
    public void closeSession(final CloseSessionReason closeSessionReason, final Throwable exception) {
        // The cause overload maps onto the delegate's matching overload, so the exception is
        // passed along and not dropped.
        delegate.closeSession(closeSessionReason, exception);
    }

    @Override
    public void sendMessage(final IMessage message) throws MessageException {
        // A MessageException from the delegate reaches the caller unchanged; nothing is caught or
        // logged here.
        delegate.sendMessage(message);
    }

    @Override
    public BackupId getBackupId() {
        return delegate.getBackupId();
    }

    @Override
    public long getSourceId() {
        return delegate.getSourceId();
    }

    @Override
    public long getTargetId() {
        return delegate.getTargetId();
    }

    @Override
    public String getIdPair() {
        return delegate.getIdPair();
    }

    @Override
    public long getRemoteId() {
        return delegate.getRemoteId();
    }

    @Override
    public boolean isInUse() {
        return delegate.isInUse();
    }

    @Override
    public boolean isBackingUp() {
        return delegate.isBackingUp();
    }

    @Override
    public boolean isArchiveBeingMaintained() {
        return delegate.isArchiveBeingMaintained();
    }

    @Override
    public boolean isRemoteRestoring() {
        return delegate.isRemoteRestoring();
    }

    @Override
    public BackupManager getBackupManager() {
        return delegate.getBackupManager();
    }

    @Override
    public boolean isAuthority() {
        return delegate.isAuthority();
    }

    @Override
    public void setAuthority(final boolean authority) {
        // Setters change only the delegate; the wrapper has no copy to keep in sync.
        delegate.setAuthority(authority);
    }

    @Override
    public boolean isCloud() {
        return delegate.isCloud();
    }

    @Override
    public void setValidationNeeded(final boolean validationNeeded, final boolean v3RecoveryRequired) {
        delegate.setValidationNeeded(validationNeeded, v3RecoveryRequired);
    }

    @Override
    public void setCacheMaintenanceStats(final ArchiveMaintenanceStats stats) {
        delegate.setCacheMaintenanceStats(stats);
    }

    @Override
    public void setArchiveMaintenanceStats(final ArchiveMaintenanceStats stats) {
        delegate.setArchiveMaintenanceStats(stats);
    }

    @Override
    public boolean setUsingForBackup(final boolean usingForBackup, final boolean okToDeleteManifest) {
        // Both flags go to the delegate in one call, and its boolean answer is returned as-is.
        return delegate.setUsingForBackup(usingForBackup, okToDeleteManifest);
    }

    @Override
    public void stopBackup(final BackupStopCode stopBackupCode) {
        delegate.stopBackup(stopBackupCode);
    }

    @Override
    public void updateAndSendBackupUsageStats(final boolean sendToAuthority, final boolean done, final Long... backupSetIds) {
        // Java passes the varargs array through as the same array object. A call with no ids
        // forwards a zero-length array, and an array the caller passes in is shared with the
        // delegate.
        delegate.updateAndSendBackupUsageStats(sendToAuthority, done, backupSetIds);
    }

    @Override
    public void setNextBackupTimestamp(final Long backupSetId, final String msg) {
        // The boxed backupSetId is forwarded without a null check, so null handling is left to the
        // delegate.
        delegate.setNextBackupTimestamp(backupSetId, msg);
    }

    @Override
    public void setResumeTimestamp(final Long backupSetId, final long resumeTimestamp) {
        delegate.setResumeTimestamp(backupSetId, resumeTimestamp);
    }

    @Override
    public void backupReady(final BackupNotReadyCode bnrCode) {
        delegate.backupReady(bnrCode);
    }

    @Override
    public void backupNotReady(final BackupNotReadyCode bnrCode) {
        delegate.backupNotReady(bnrCode);
    }

    @Override
    public void validateManifest() {
        delegate.validateManifest();
    }

    @Override
    public void replaceManifest() {
        delegate.replaceManifest();
    }

    @Override
    public void clearManifest() {
        delegate.clearManifest();
    }

    @Override
    public void dataKeyChanged(IDigestValue dataKeyChecksum) {
        delegate.dataKeyChanged(dataKeyChecksum);
    }

    @Override
    public void maintainArchive(final boolean required) {
        delegate.maintainArchive(required);
    }

    @Override
    public RestoreJob getRestoreJob() {
        return delegate.getRestoreJob();
    }

    @Override
    public void setRestoreJob(final RestoreJob backupRestore) {
        delegate.setRestoreJob(backupRestore);
    }

    @Override
    public void stopRestore(final boolean canceled) {
        delegate.stopRestore(canceled);
    }

    @Override
    public void shutdownRestore() {
        delegate.shutdownRestore();
    }

    @Override
    public void restoreStarted() {
        delegate.restoreStarted();
    }

    @Override
    public void restoreStopped(final boolean completed, final boolean error, final long sessionTimestamp) {
        delegate.restoreStopped(completed, error, sessionTimestamp);
    }

    @Override
    public void restoreNotReady() {
        delegate.restoreNotReady();
    }

    @Override
    public void fileRestoreStarted(SecureFileVersion sfv, short ruleId, int numBlocks, RestoreMetadata restoreMetadata) {
        delegate.fileRestoreStarted(sfv, ruleId, numBlocks, restoreMetadata);
    }

    @Override
    public void fileRestoreFailed(SecureFileVersion sfv) {
        delegate.fileRestoreFailed(sfv);
    }

    @Override
    public void restoreBackupData(BackupData backupData) {
        delegate.restoreBackupData(backupData);
    }

    @Override
    public void getChildrenFileVersions(BackupQueryData bqd) throws IOException {
        // An IOException from the delegate's query propagates unchanged, as it does in
        // getAllVersions and getLastBackupTimestamp.
        delegate.getChildrenFileVersions(bqd);
    }

    @Override
    public void getAllVersions(BackupQueryData bqd) throws IOException {
        delegate.getAllVersions(bqd);
    }

    @Override
    public MessageRequestGuid searchFileVersions(BackupQueryData bqd, String searchRegex, boolean fileNameOnly, BackupCiphers backupCiphers, FileVersionSetBatch batch) {
        // The delegate is fixed, so a later cancelSearchFileVersions call through this wrapper
        // reaches the same client that started the search.
        return delegate.searchFileVersions(bqd, searchRegex, fileNameOnly, backupCiphers, batch);
    }

    @Override
    public void cancelSearchFileVersions(int jobId, long sourceId) {
        delegate.cancelSearchFileVersions(jobId, sourceId);
    }

    @Override
    public void getFileContents(BackupQueryData bqd) throws MessageException {
        delegate.getFileContents(bqd);
    }

    @Override
    public void deleteBackupFileTodoSet(final Long setId) {
        delegate.deleteBackupFileTodoSet(setId);
    }

    @Override
    public boolean setOutOfSpace(final OutOfSpaceStats outOfSpaceStats) {
        return delegate.setOutOfSpace(outOfSpaceStats);
    }

    @Override
    public void setBackupSystemStarted(final boolean isStarted) {
        delegate.setBackupSystemStarted(isStarted);
    }

    @Override
    public void sendBackupReadyCheck() {
        delegate.sendBackupReadyCheck();
    }

    @Override
    public void closeArchiveFiles() {
        delegate.closeArchiveFiles();
    }

    @Override
    public void clearArchiveFileCache() {
        delegate.clearArchiveFileCache();
    }

    @Override
    public void resetArchiveProperties() {
        delegate.resetArchiveProperties();
    }

    @Override
    public String getArchiveFolderPath() {
        return delegate.getArchiveFolderPath();
    }

    @Override
    public BackupStats initArchiveStats() {
        // The stats object is created and returned by the delegate; the wrapper neither keeps nor
        // copies it.
        return delegate.initArchiveStats();
    }

    @Override
    public long getLastBackupTimestamp() throws IOException {
        return delegate.getLastBackupTimestamp();
    }

    @Override
    public void logArchiveInfo() {
        delegate.logArchiveInfo();
    }

    @Override
    public void deleteArchiveFiles() {
        delegate.deleteArchiveFiles();
    }

    @Override
    public boolean initializeArchive() {
        return delegate.initializeArchive();
    }

    @Override
    public String toString() {
        // Puts the delegate's own string form inside the wrapper's, so log lines show both: the
        // text is BackupClient, a space, an opening bracket, the delegate's toString and a closing
        // bracket.
        return "BackupClient [" + delegate + "]";
    }

    @Override
    public void dumpState() {
        delegate.dumpState();
    }

    @Override
    public ComputerGuid getSourceGuid() {
        return delegate.getSourceGuid();
    }

    @Override
    public DestinationGuid getTargetGuid() {
        return delegate.getTargetGuid();
    }

    @Override
    public BackupNotReadyCode getBackupNotReadyCode() {
        return delegate.getBackupNotReadyCode();
    }

    @Override
    public void sendStartRestoreMessage(RestoreJob backupRestore) throws MessageException {
        delegate.sendStartRestoreMessage(backupRestore);
    }

    @Override
    public void sendStopRestoreMessage(RestoreJob backupRestore) throws MessageException {
        delegate.sendStopRestoreMessage(backupRestore);
    }

    @Override
    public void logAndClose(String msg, Throwable e) {
        // Any logging and closing are done entirely by the delegate.
        delegate.logAndClose(msg, e);
    }
}
