// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.CompressionCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Optional;

/**
 * Runs the restore of a backup client: asks the destination to start it, writes each file the
 * destination sends (path and blocks decrypted with the job's data key) into a temporary file next
 * to its place and moves it there when its last block came, and reports the progress as events.
 * With a restore path the files go under it; otherwise back where they were. An existing file is
 * replaced only when the job says overwrite; else the restored one is put beside it.
 */
public class BackupClientRestoreDelegate {

    private static final Logger log = LoggerFactory.getLogger(BackupClientRestoreDelegate.class);
    private static final short SYMLINK_FLAGS = 6;

    private final IBackupClient client;
    private RestoreJob job;
    private RestoreStats stats;
    private BackupCiphers ciphers;
    private boolean startRequested;
    private CurrentFile current;

    /** The file being written. */
    private static final class CurrentFile {
        final FileVersion fileVersion;
        final File target;
        final File temp;
        final OutputStream out;
        final MessageDigest md5;
        final int numBlocks;
        int blocks;
        long bytes;

        CurrentFile(FileVersion fileVersion, File target, File temp, int numBlocks) throws IOException, NoSuchAlgorithmException {
            this.fileVersion = fileVersion;
            this.target = target;
            this.temp = temp;
            this.numBlocks = numBlocks;
            this.md5 = MessageDigest.getInstance("MD5");
            this.out = Files.newOutputStream(temp.toPath());
        }
    }

    public BackupClientRestoreDelegate(IBackupClient client) {
        this.client = client;
    }

    public synchronized RestoreJob getRestoreJob() {
        return job;
    }

    public synchronized boolean hasRestoreJob() {
        return job != null;
    }

    public synchronized void setRestoreJob(RestoreJob restoreJob) {
        if (job != null && !job.equals(restoreJob)) {
            log.warn("Replacing restore job {} with {}", job.getRestoreId(), restoreJob.getRestoreId());
            abortCurrentFile();
        }
        job = restoreJob;
        stats = new RestoreStats(restoreJob.getRestoreId(), client.getSourceId(), client.getTargetId(), true);
        ciphers = restoreJob.hasDataKey() ? new BackupCiphers(restoreJob.getDataKey()) : null;
        startRequested = false;
        // A destination that is ready already sends no ready notice to start the job on.
        if (client.isConnected() && client.isBackupReady()) {
            startRestore();
        }
    }

    public synchronized RestoreStats getRemoteRestoreStats() {
        return stats;
    }

    public synchronized boolean isRemoteRestoring() {
        return stats != null && stats.isRestoring();
    }

    /** Asks the destination to start the job, once. */
    public synchronized void startRestore() {
        if (job == null || startRequested) {
            return;
        }
        try {
            client.sendStartRestoreMessage(job);
            startRequested = true;
        } catch (MessageException e) {
            log.warn("Unable to ask for restore {}: {}", job.getRestoreId(), e.getMessage());
        }
    }

    public synchronized void restoreStarted() {
        if (job == null) {
            log.warn("Restore started with no job. client={}", client.getIdPair());
            return;
        }
        stats.setRestoring(true);
        client.sendEvent(new RestoreStartedEvent(client, job));
    }

    public synchronized void restoreNotReady() {
        log.info("Destination not ready to restore. job={}", job);
        startRequested = false;
    }

    public synchronized void fileRestoreStarted(SecureFileVersion secureFileVersion, short flags, int numBlocks,
            RestoreMetadata restoreMetadata) {
        abortCurrentFile();
        final FileVersion fileVersion = decrypt(secureFileVersion);
        if (fileVersion == null) {
            return;
        }
        final File target = targetFile(fileVersion.getSourcePath());
        if (flags == SYMLINK_FLAGS) {
            fail(fileVersion, target, RestoreResult.Problem.SKIPPING_UNSUPPORTED_FILE, "symbolic link");
            return;
        }
        stats.fileStarted(target.getPath(), fileVersion.getVersion().getSourceLength());
        try {
            if (fileVersion.getBackupFile().isDirectory()) {
                Files.createDirectories(target.toPath());
                restored(fileVersion, target);
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            final File temp = new File(target.getAbsoluteFile().getParentFile(), "." + target.getName() + ".restoring");
            current = new CurrentFile(fileVersion, target, temp, numBlocks);
            log.debug("Restoring {} to {} in {} blocks, metadata={}", fileVersion.getSourcePath(), target, numBlocks, restoreMetadata);
            if (numBlocks <= 0) {
                finishCurrentFile();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            fail(fileVersion, target, RestoreResult.Problem.RESTORE_FAILED, e.getMessage());
        }
    }

    public synchronized void restoreBackupData(BackupData backupData) {
        final CurrentFile file = current;
        if (file == null) {
            log.warn("Restore data with no file being restored. {}", backupData);
            return;
        }
        try {
            final byte[] data = decode(backupData);
            file.out.write(data);
            file.md5.update(data);
            file.bytes += data.length;
            file.blocks++;
            stats.bytesRestored(data.length);
            if (file.blocks >= file.numBlocks) {
                finishCurrentFile();
            }
        } catch (IOException | CryptoException e) {
            abortCurrentFile();
            fail(file.fileVersion, file.target, RestoreResult.Problem.RESTORE_FAILED, e.getMessage());
        }
    }

    public synchronized void fileRestoreFailed(SecureFileVersion secureFileVersion, Optional<String> reason) {
        abortCurrentFile();
        final FileVersion fileVersion = decrypt(secureFileVersion);
        if (fileVersion != null) {
            fail(fileVersion, targetFile(fileVersion.getSourcePath()), RestoreResult.Problem.UNKNOWN, reason.orElse(null));
        }
    }

    /** The destination ended the restore; the job is complete when it says so without an error. */
    public synchronized void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
        if (job == null) {
            return;
        }
        abortCurrentFile();
        if (completed && !error) {
            job.setCompleted();
        }
        log.info("Restore stopped. job={}, completed={}, error={}, session={}", job.getRestoreId(), completed, error, sessionTimestamp);
        endJob();
    }

    /** Asks the destination to stop and ends the job here. */
    public synchronized void stopRestore(boolean canceled) {
        if (job == null) {
            return;
        }
        try {
            client.sendStopRestoreMessage(job);
        } catch (MessageException e) {
            log.info("Unable to send stop restore for job {}: {}", job.getRestoreId(), e.getMessage());
        }
        abortCurrentFile();
        if (canceled) {
            job.setCanceled(true);
        }
        endJob();
    }

    /** Drops the job without telling anyone, e.g. when the service stops. */
    public synchronized void shutdownRestore() {
        abortCurrentFile();
        job = null;
        stats = null;
        ciphers = null;
    }

    public void close() {
        shutdownRestore();
    }

    private void endJob() {
        stats.setRestoring(false);
        final RestoreJob ended = job;
        final RestoreStats endedStats = stats;
        job = null;
        ciphers = null;
        client.sendEvent(new RestoreStoppedEvent(client, endedStats, ended));
    }

    private FileVersion decrypt(SecureFileVersion secureFileVersion) {
        if (job == null || ciphers == null) {
            log.warn("No restore job or data key to restore {}", secureFileVersion);
            return null;
        }
        final SecureFileVersionSet set = new SecureFileVersionSet();
        set.addAll(Collections.singletonList(secureFileVersion));
        try {
            return set.toFileVersionSet(ciphers).getFileVersions().get(0);
        } catch (CryptoException e) {
            stats.problem(new RestoreResult(String.valueOf(secureFileVersion.getFileId()), null, RestoreResult.Problem.RESTORE_FAILED,
                    "Unable to decrypt path: " + e.getMessage()));
            job.fileFailed(false);
            return null;
        }
    }

    private File targetFile(String sourcePath) {
        final String restorePath = job.getRestorePath();
        if (restorePath == null || restorePath.isBlank()) {
            return new File(sourcePath);
        }
        final String relative = sourcePath.replaceFirst("^[A-Za-z]:", "").replaceFirst("^[/\\\\]+", "");
        return new File(restorePath, relative);
    }

    private byte[] decode(BackupData backupData) throws CryptoException, IOException {
        final ByteBuffer buffer = backupData.getData();
        final byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        final int compression = backupData.getBlockType() & 0x0F;
        if (compression != CompressionCode.NO_COMPRESSION.getByteCode()) {
            throw new IOException("Unsupported compression " + compression);
        }
        final BackupCiphers.CipherCode cipherCode = BackupCiphers.CipherCode.fromCode((byte) ((backupData.getBlockType() >> 4) & 0x0F));
        return ciphers.decrypt(cipherCode, data);
    }

    private void finishCurrentFile() throws IOException {
        final CurrentFile file = current;
        current = null;
        file.out.close();
        File destination = file.target;
        if (destination.exists() && !job.isOverwrite()) {
            destination = new File(destination.getAbsoluteFile().getParentFile(), destination.getName() + ".restored");
        }
        Files.move(file.temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        final long lastModified = file.fileVersion.getVersion().getSourceLastModified();
        if (lastModified > 0 && !destination.setLastModified(lastModified)) {
            log.debug("Unable to set last modified of {}", destination);
        }
        final MD5Value checksum = file.fileVersion.getVersion().getSourceChecksum();
        if (checksum != null && !checksum.equals(new MD5Value(file.md5.digest()))) {
            stats.problem(new RestoreResult(destination.getPath(), null, RestoreResult.Problem.CHECKSUM_FAILED, null));
            job.fileFailed(true);
            client.sendEvent(new FileRestoreFailedEvent(client, file.fileVersion));
            return;
        }
        restored(file.fileVersion, destination);
    }

    private void restored(FileVersion fileVersion, File destination) {
        final long bytes = fileVersion.getBackupFile().isDirectory() ? 0L : destination.length();
        job.fileRestored(bytes);
        stats.fileRestored();
        client.sendEvent(new FileRestoreDoneEvent(client, fileVersion));
    }

    private void fail(FileVersion fileVersion, File target, RestoreResult.Problem problem, String message) {
        stats.problem(new RestoreResult(target.getPath(), null, problem, message));
        job.fileFailed(false);
        client.sendEvent(new FileRestoreFailedEvent(client, fileVersion));
    }

    private void abortCurrentFile() {
        final CurrentFile file = current;
        if (file == null) {
            return;
        }
        current = null;
        try {
            file.out.close();
            Files.deleteIfExists(file.temp.toPath());
        } catch (IOException e) {
            log.debug("Unable to remove {}", file.temp, e);
        }
    }
}
