/*
 * Downloads an upgrade patch on a background worker and hands it to patchManager once it is
 * verified. downloadPatch records the requested patch, then starts the worker or wakes it. doWork
 * downloads into upgrade.tmp in the upgrade directory, checks the file against the supplied
 * digest, moves it to its final name and calls filesDownloaded. Any failure shows a failed alert
 * and records an UpgradeFailure in the repository. downloadFailed then waits RETRY_WAIT on this
 * object's monitor. Unless awoken was set meanwhile, it stops the worker and asks the authority to
 * reconnect once the stop has taken effect. The fields patchFile, patchProblem and awoken are
 * shared between callers and the worker, and synchronized methods and blocks guard them.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.cpc.message.PatchFile;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UIController;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.DownloadUtility;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.service.auth.AuthorityReconnectService;
import com.renrilin.service.upgrade.PatchListBuilder;
import com.renrilin.time.ISleepService;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class DownloadManager extends AWorker {
    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class, "UPGRADE:: ");

    private static final String NAME = "DownloadManager";
    private static final String TMP =".tmp";
    /**
     * Used only when confirmFileHash is asked to retry, which happens for a freshly downloaded
     * temp file; it applies to every hash type, not just MD5.
     */
    private static final int MD5_VERIFICATION_MAX_ATTEMPTS = 7;
    // 5 seconds
    private static final long MD5_VERIFICATION_SLEEP_MS = 5_000L;
    /**
     * 600000 ms is ten minutes: shutdownSystem gives the upgrade script this long to stop the
     * service before stopping it directly.
     */
    private static final long SLEEP_DURATION_PRIOR_TO_SHUTDOWN = 600_000L; //SHUTDOWN BUFFER
    /**
     * isHashCorrect chooses the algorithm by digest length alone: 16 bytes is MD5, this value is
     * SHA-1, and 32 bytes is SHA-256.
     */
    private static final int SHA1_LENGTH = 20;

    /**
     * Holds the delay that downloadFailed waits after every failed or skipped attempt; the default
     * of 3600000 ms is one hour.
     */
    @PropertyContainer
    public static class DownloadManagerConfig {
        @Property(name = "c42.upgrade.download.durationBeforeRetry", defaultValue = "3600000", requiresRestart = false)
        @PropertyDescription("After failing to download a patch, this indicates how long until trying again (in milliseconds).")
        public static TimeProperty RETRY_WAIT = TimeProperty.create(TimeUnit.MILLISECONDS);
    }

    private final PatchManager patchManager;
    private final IdentityInfo identityInfo;
    private final IServiceModel model;
    private final IServiceConfig config;
    private final DownloadUtility downloadUtility;
    private final ISleepService sleepService;
    private final FileUtilityService fileUtilityService;
    private final UpgradeStateRepository repository;
    private final ThreadUtils threadUtils;
    private final AgentPaths agentPaths;

    /**
     * Latest patch requested through downloadPatch; a new request replaces it, and doWork reads it
     * once at the start of each run.
     */
    private PatchFile patchFile;
    /**
     * Set by removeUpgrades so that the next doWork skips the download, clears the flag and takes
     * the failure path with its retry wait.
     */
    private boolean patchProblem;
    /**
     * Tells the timed wait in downloadFailed that it ended on purpose (a new request or a stop),
     * so it must not schedule a reconnect; it is cleared at the start of doWork and after every
     * wait.
     */
    private boolean awoken = false;
    /**
     * Restarted every time a hash check passes and handed to patchManager.run, so it measures the
     * time since the file was last validated.
     */
    private final Stopwatch timeSizeFileValidation = Stopwatch.createUnstarted();

    @Inject
    public DownloadManager(PatchManager patchManager,
                           IdentityInfo identityInfo,
                           IServiceModel model,
                           IServiceConfig config,
                           FileUtilityService fileUtilityService,
                           DownloadUtility downloadUtility,
                           ISleepService sleepService,
                           UpgradeStateRepository repository,
                           ThreadUtils threadUtils,
                           AgentPaths agentPaths) {
        super("DwldMgr");
        this.patchManager = patchManager;
        this.identityInfo = identityInfo;
        this.model = model;
        this.config = config;
        this.downloadUtility = downloadUtility;
        this.sleepService = sleepService;
        this.agentPaths = agentPaths;
        this.fileUtilityService = fileUtilityService;
        this.repository = repository;
        this.threadUtils = threadUtils;
    }

    /**
     * Throws IllegalArgumentException for a version of 0 or below and NullPointerException for a
     * null URL or digest; authorityAddress is only written to the history log. The downloading
     * alert is added and any earlier failed alert removed before the worker is touched.
     */
    public synchronized void downloadPatch(long versionId, String downloadUrl, byte[] digest, String authorityAddress) {
        Preconditions.checkArgument(versionId > 0);
        Preconditions.checkNotNull(downloadUrl);
        Preconditions.checkNotNull(digest);

        model.getAlerts().addReplace(new DownloadingPatchAlert());
        model.getAlerts().remove(PatchFailedAlert.GUID);

        model.save();
        model.getAlerts().notifyObservers();

        HistoryLogger.info(HandshakeMessage.VersionAuthorityResponseMessage.class.getSimpleName() + ".upgradesAvailable", authorityAddress);

        this.patchFile = new PatchFile(versionId, downloadUrl, digest, false);

        // When already running, awoken is set before wakeup so that a pending retry wait in
        // downloadFailed ends without reconnecting.
        if (isStopped()) {
            start();
        } else {
            log.info("DownloadManager already running, wakeup...");
            this.awoken = true;
            wakeup();
        }
    }

    @Override
    public synchronized void stop() {
        // Set before stopping so that a retry wait ending afterwards does not schedule a
        // reconnect.
        awoken = true;
        super.stop();
        log.info("DownloadManager stopped.");
    }

    /**
     * Deletes each regular file in the upgrade directory whose name parses to a version above
     * currentVersion. For example, with currentVersion 5, a file parsed as version 6 is removed
     * and one parsed as 5 is kept. patchProblem is set first, so the flag holds even when nothing
     * is listed.
     */
    public synchronized void removeUpgrades(final long currentVersion) {
        this.patchProblem = true;

        File[] files = fileUtilityService.listFiles(this.agentPaths.getUpgradeDirectory().toFile(), null);
        if (files == null) {
            log.debug("SKIP removing newer upgrades, no files returned.");
            return;
        }

        Arrays.stream(files)
            .filter(File::isFile)
            .filter(file-> PatchListBuilder.getVersionNumber(file.getName()) > currentVersion)
            .forEach(fileUtilityService::deleteAll);
    }

    @Override
    protected void doWork() {
        // Each new run starts without a wake flag, so only a wake during this run's retry wait
        // counts.
        awoken = false;
        boolean havePatchesToApply = false;
        // Local copy, so the download, the URL and the filename below all come from the same patch
        // even if downloadPatch replaces the field during the run.
        PatchFile patchFile = this.patchFile;

        if (!patchProblem) {
            if (this.downloadPatch(patchFile)) {
                havePatchesToApply = true;
            }
        } else {
            //Clear flag and start again on next download
            patchProblem = false;
        }

        // A failed download and a run skipped because of patchProblem both end here, with the
        // failed alert and the retry wait.
        if (!havePatchesToApply) {
            downloadFailed();
        } else {
            // The download just succeeded for this same patch, so the URL is rebuilt to get the
            // filename the file was stored under, which is its last path segment.
            URL url = getDownloadUrl(patchFile);
            String filename = getFilename(Objects.requireNonNull(url));
            filesDownloaded(filename);
            // Stops the worker once the patch has been handed to patchManager.
            stop();
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.warn("Unexpected Exception running download manager", e);

        downloadFailed();

        return false;
    }

    /**
     * Returns true only when a verified patch sits under its final name, either because an
     * existing file already matched the digest or because a fresh download verified and was moved.
     * Every false path has already recorded an UpgradeFailure, either here or in the helper that
     * failed.
     */
    private boolean downloadPatch(PatchFile patchFile) {
        try {
            // Removes a temp file left by an earlier run, so the download never starts on top of
            // old bytes.
            deleteTempFile();//clear in case the upgrade temp file already exists

            final URL url = getDownloadUrl(patchFile);
            if(url == null) {
                return false;
            }

            final String filename = getFilename(url);
            var upgradeDirectory = agentPaths.getUpgradeDirectory();
            this.agentPaths.ensureDirectory(upgradeDirectory);
            final var finalOutputFile = upgradeDirectory.resolve(filename).toFile();

            // An existing final file gets one check without retries. On a mismatch it is deleted
            // and the code falls through to a fresh download, but if the delete fails the whole
            // run fails.
            if (fileUtilityService.exists(finalOutputFile.toPath())) {
                boolean validFileHash = confirmFileHash(finalOutputFile, patchFile.getMd5Bytes(), false);
                // If a desktop is connected, show it the applying patch alert and wait the upgrade delay,
                // then confirm the hash again.
                if (validFileHash && isDesktopConnected()) {
                    showDesktopApplyingPatchAlert();
                    validFileHash = confirmFileHash(finalOutputFile, patchFile.getMd5Bytes(), false);
                }
                if (validFileHash) {
                    log.info("Valid patch file already exists...skipping download - file={}", finalOutputFile);
                    return true;
                } else {
                    log.info("File checksum failed for already existing downloaded patch...deleting - file={}", finalOutputFile);
                    boolean deleted = fileUtilityService.deleteAll(finalOutputFile);
                    if (!deleted) {
                        log.warn("Failed to delete {} after failed file checksum when file already exists, not continuing", finalOutputFile);
                        repository.setFailure(UpgradeFailure.DF_UPGRADE_ALREADY_EXISTS_MD5_MISMATCH);
                        return false;
                    }
                }
            }

            final Stopwatch sw = Stopwatch.createStarted();
            // Same path that deleteTempFile builds, so the cleanup in the finally block covers
            // this file.
            final Path tmpFile = agentPaths.getUpgradeDirectory().resolve("upgrade" + ".tmp");
            log.info("Downloading patch from {} to {}", url, tmpFile);
            if (!download(url, tmpFile, patchFile)) {
                return false;
            }

            // When a desktop is connected, this shows the alert and sleeps the upgrade delay
            // before the temp file is checked.
            showDesktopApplyingPatchAlert();
            // A fresh download is checked with retries: up to 7 attempts, each failure followed by
            // a 5 s sleep, so about 35 s in the worst case before it is declared a mismatch.
            if (confirmFileHash(tmpFile.toFile(), patchFile.getMd5Bytes(), true)) {
                // After a successful move the temp file is gone, so the finally block finds
                // nothing to delete.
                return finalize(tmpFile, finalOutputFile.toPath(), patchFile, sw);
            }
            boolean deleted = fileUtilityService.deleteAll(tmpFile.toFile());
            if (!deleted) {
                log.warn("Failed to delete {} after failed file checksum following download", tmpFile);
            }
            HistoryLogger.warning("DownloadManager.error.verification", ver(patchFile));
            repository.setFailure(UpgradeFailure.DF_MD5_MISMATCH);
            return false;
        } catch (Exception e) {
            log.warn("Unknown exception downloading patches! {} {}", patchFile, e);
            repository.setFailure(UpgradeFailure.DF_UNKNOWN_FAILURE);
            return false;
        } finally {
            // Runs on every return and on every exception, so upgrade.tmp never survives a run
            // that failed before the move.
            deleteTempFile();
        }
    }


    /**
     * Show the applying patch alert to a connected desktop and then wait (sleep) the configured
     * upgrade delay so the user can see what the service is doing.
     */
    private void showDesktopApplyingPatchAlert() {
        if (!isDesktopConnected()) {
            log.debug("SKIP showing desktop applying patch alert. No desktop connected.");
            return;
        }

        final AlertModel alerts = model.getAlerts();
        alerts.addReplace(new ApplyingPatchAlert());
        alerts.notifyObservers();

        // The sleep runs on the calling worker thread, so the download run is held for the whole
        // delay.
        final long waitInMillis = config.getConfig().servicePeer.upgradeDelay.getValue();
        threadUtils.sleep(waitInMillis);
        alerts.remove(ApplyingPatchAlert.GUID);
        alerts.notifyObservers();
    }

    /**
     * Appends this agent's guid as a query parameter: "/p/f.jar?a=1" gets "&guid=" plus the guid,
     * while "/p/f.jar" gets "?guid=". Any failure, including a null URL, records DF_MALFORMED_URL
     * and returns null.
     */
    private URL getDownloadUrl(PatchFile patch) {
        String url = patch.getUrl();
        try {
            if (Objects.requireNonNull(url).contains("?")) {
                url = url + "&guid=" + identityInfo.getGuid();
            } else {
                url = url + "?guid=" + identityInfo.getGuid();
            }
            return new URL(url);
        } catch (Exception e) {
            log.warn("Malformed patch url={}", url, e);
            HistoryLogger.warning("DownloadManager.error.invalidUrl", ver(patch), url);
            repository.setFailure(UpgradeFailure.DF_MALFORMED_URL);
            return null;
        }
    }

    /**
     * Writes straight to the temp path. Any exception records DF_DOWNLOAD and returns false, and
     * the partial file is left for the caller's finally block to remove.
     */
    private boolean download(URL url, Path tmpFile, PatchFile patchFile) {
        try {
            downloadUtility.download(url, tmpFile.toFile(), null);
            return true;
        } catch (Exception e) {
            log.warn("Unable to download patch from {} to {}", url, tmpFile, e);
            HistoryLogger.warning("DownloadManager.error.connectionLost", ver(patchFile));
            repository.setFailure(UpgradeFailure.DF_DOWNLOAD);
            return false;
        }
    }

    /**
     * This method takes arguments, so it overloads Object.finalize() rather than overriding it. A
     * failed move records DF_FAILED_TO_FINALIZE, and the temp file is then removed by the caller's
     * finally block.
     */
    public boolean finalize(Path tmpFile, Path outputFile, PatchFile patchFile, Stopwatch sw) {
        try {
            fileUtilityService.move(tmpFile, outputFile);

            HistoryLogger.info("DownloadManager.complete", ver(patchFile));
            log.info("Download finished and MD5 checksum matches, continuing with patch; duration={}", sw.elapsed());

            return true;
        } catch (Exception e) {
            log.warn("Unable to move temp file from {} to {}", tmpFile, outputFile, e);
            repository.setFailure(UpgradeFailure.DF_FAILED_TO_FINALIZE);
            return false;
        }
    }

    /**
     * Best effort: a failed delete is only logged and any exception is swallowed, so it can run
     * inside a finally block without hiding the real outcome.
     */
    private void deleteTempFile() {
        try  {
            final Path tmpFile = agentPaths.getUpgradeDirectory().resolve("upgrade" + TMP);
            if (fileUtilityService.exists(tmpFile)) {
                if (!fileUtilityService.deleteAll(tmpFile.toFile())) {
                    log.warn("Failed to delete file {}", tmpFile);
                }
            }
        } catch(Exception e) {
            log.warn("Exception trying to delete existing upgrade file.", e);
        }
    }

    private String ver(PatchFile patchFile) {
        return Long.toString(patchFile.getVersion());
    }

    /**
     * Ignores the query string: a URL whose path is /a/b/patch.jar yields patch.jar.
     */
    private String getFilename(URL url) {
        String file = url.getPath();
        return file.substring(file.lastIndexOf('/') + 1);
    }

    /**
     *
     * @param file The file to check
     * @param hashBytes The expected MD5, SHA-1 or SHA-256 bytes
     * @param retry Whether to retry failures or not
     * @return true if the file hash matches, otherwise false
     */
    private boolean confirmFileHash(File file, byte[] hashBytes, boolean retry) {
        try {
            // A check without retry makes exactly one attempt; with retry, every failed attempt is
            // followed by a sleep on sleepService.
            final int maxAttempts = retry ? MD5_VERIFICATION_MAX_ATTEMPTS : 1;
            for (int attemptCount = 1; attemptCount <= maxAttempts; attemptCount++) {
                if (isHashCorrect(file, hashBytes)) {
                    // The validation stopwatch restarts on every successful check, so
                    // patchManager.run sees the time since the latest validation.
                    timeSizeFileValidation.reset();
                    timeSizeFileValidation.start();
                    return true;
                }
                log.warn("Hash confirmation FAILED! file.length={}, file={}, attempt={}/{}", file.length(), file, attemptCount, maxAttempts);
                sleepService.sleep(MD5_VERIFICATION_SLEEP_MS);
            }
            return false;
        } catch (NoSuchAlgorithmException e) {
            log.warn("Hash from authority is invalid; length={}", patchFile.getMd5Bytes().length);
            repository.setFailure(UpgradeFailure.DF_INVALID_PROVIDED_MD5);
            return false;
        } catch(Exception e) {
            log.warn("Problem checking file checksum! - file={}", file, e);
            repository.setFailure(UpgradeFailure.DF_UNKNOWN_FAILURE);
            return false;
        }
    }

    /**
     * The algorithm follows the digest length: 16 bytes MD5, 20 bytes SHA-1 and 32 bytes SHA-256;
     * any other length throws NoSuchAlgorithmException. SHA-1 values are compared as strings, and
     * HexFormat.of() formats the expected bytes as lowercase hex.
     */
    private boolean isHashCorrect(File file, byte[] hashBytes) throws IOException, NoSuchAlgorithmException {
        if(hashBytes.length == 16) {
            final MD5Value d42MD5 = this.fileUtilityService.generateFileChecksum(file);
            final MD5Value authorityMD5 = new MD5Value(hashBytes);
            return Objects.equals(d42MD5, authorityMD5);
        } else if (hashBytes.length == SHA1_LENGTH) {
            final String d42Sha1 = this.fileUtilityService.generateSHA1Checksum(file);
            String authoritySha1 = HexFormat.of().formatHex(hashBytes);
            return Objects.equals(d42Sha1, authoritySha1);
        } else if (hashBytes.length == 32) {
            final SHA256Value d42Sha256 = this.fileUtilityService.generateSha256Checksum(file);
            final SHA256Value authoritySha256 = new SHA256Value(hashBytes);
            return Objects.equals(d42Sha256, authoritySha256);
        }
        throw new NoSuchAlgorithmException();
    }

    /**
     * The model is saved and observers notified only if an alert was actually removed. When
     * patchManager.run returns true, the delayed shutdown is scheduled.
     */
    private void filesDownloaded(String patchName) {
        boolean removed = model.getAlerts().remove(DownloadingPatchAlert.GUID);
        boolean removedFail = model.getAlerts().remove(PatchFailedAlert.GUID);

        if (removed || removedFail) {
            model.save();
            model.getAlerts().notifyObservers();
        }

        if (patchManager.run(patchName, timeSizeFileValidation)) {
            shutdownSystem();
        }
    }

    /**
     * Runs on the worker thread. wait releases this object's monitor, so the synchronized
     * downloadPatch and stop can run during the delay and set awoken. If the wait ends with awoken
     * still false (a timeout, or a notify that did not set it), a reconnect is scheduled and the
     * worker stopped.
     */
    private void downloadFailed() {
        model.getAlerts().remove(DownloadingPatchAlert.GUID);
        model.getAlerts().addReplace(new PatchFailedAlert());

        model.save();
        model.getAlerts().notifyObservers();

        HistoryLogger.warning("DownloadManager.error.retry");

        // Wait for awhile and then try again (unless wakeup is called by another thread)
        synchronized (this) {
            try {
                wait(DownloadManagerConfig.RETRY_WAIT.getMillis());
                if (!awoken) {
                    // The reconnect task polls isStopped, so it only acts after the stop on the
                    // next line has taken effect.
                    restartDownload();
                    stop();
                }
            } catch (InterruptedException e) {
                // Even when interrupted, the finally block still clears awoken, and no reconnect
                // is scheduled.
                log.warn("Problem waiting in download manager", e);
            } finally {
                awoken = false;
            }
        }
    }

    /**
     * Wait until the DownloadManager is stopped, checking every 5 seconds,
     * then reconnect to the authority and continue on with the upgrade.
     */
    private void restartDownload() {
        // Runs on CompletableFuture's default executor. It polls isStopped with a 5 s timed wait
        // on this monitor, so a notify can end a poll early. The reconnect service is looked up
        // only after the stop, and if it is not yet available the task just logs.
        CompletableFuture.runAsync(() -> {
            while (!isStopped()) {
                try {
                    synchronized (this) {
                        wait(MD5_VERIFICATION_SLEEP_MS);
                    }
                } catch (InterruptedException interruptedException) {
                    log.debug("Interrupted while waiting for DownloadManager to stop.");
                    // Restores the interrupt flag and gives up without reconnecting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            AuthorityReconnectService reconnectService = DependencyInjectionBridge.getDependency(AuthorityReconnectService.class);
            if (reconnectService != null) {
                log.info("Restarting download by reconnecting to the authority.");
                reconnectService.reconnect();
            } else {
                log.warn("Unable to restart download, reconnect service not yet available.");
            }
        });
    }

    /**
     * Waits at most timeoutMillis on this monitor, or less if notified, then throws
     * DebugRuntimeException if the worker is still running.
     */
    synchronized void waitUntilStopped(final long timeoutMillis) throws InterruptedException {
        Stopwatch sw = Stopwatch.createStarted();
        wait(timeoutMillis);
        if (isRunning()) {
            throw new DebugRuntimeException("Failed to wait until stopped, did we wait long enough? timeoutMillis={}, waited={}", timeoutMillis, sw.elapsed());
        }
    }

    /**
     * Returns at once; a background task sleeps ten minutes and then stops the whole service,
     * giving the upgrade script that long to do it first.
     */
    public void shutdownSystem() {
        long delayBeforeShutdown = SLEEP_DURATION_PRIOR_TO_SHUTDOWN;
        log.info("SHUTDOWN:: Waiting {} seconds for upgrade script to shutdown service...", delayBeforeShutdown / 1000);
        CompletableFuture.runAsync(() -> {
            sleepService.sleep(delayBeforeShutdown);
            log.info("SHUTDOWN:: The upgrade script didn't stop us, so let's proactively shutdown.");
            CPService.stop();
            log.info("SHUTDOWN:: Stopping to run a patch.");
        });
    }

    /**
     * A failed lookup or check counts as not connected; the exception is only logged at trace
     * level.
     */
    private boolean isDesktopConnected() {
        try {
            UIController uiController = DependencyInjectionBridge.getDependency(UIController.class);
            return uiController != null && uiController.isConnected("CPD");
        } catch (Exception e) {
            log.trace("Unable to determine if desktop is connected", e);
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------
    // Base Object
    // ------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "DownloadManager[patchDir = " + this.agentPaths.getUpgradeDirectory() +
            ", patchFile = " + patchFile +
            ", patchProblem = " + patchProblem + "]";
    }
}
