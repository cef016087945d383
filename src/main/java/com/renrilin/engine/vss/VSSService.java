/*
 * Lets callers back up a Windows volume shadow copy of a file instead of the live file.
 * AbstractIdleService drives startUp, which removes old snapshots and probes creation, and
 * shutDown, which closes any open set. Each request first checks the OS and the file's eligibility
 * by plan or by backup set. It then opens the shadow set lazily, limited by the retry interval,
 * and re-opens it when the file changed after the snapshot, limited by the snapshot interval.
 * Last, it asks the set for the file's shadow. The public entry points synchronize on the
 * instance, which guards the open set and the last attempt time, and off Windows every request
 * returns empty.
 */
package com.renrilin.engine.vss;

import com.renrilin.backup.input.IOpenFilesCheckByBackupSet;
import com.renrilin.backup.input.IOpenFilesCheckByPlan;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

/**
 * Controls creation and release of VSS objects to enable shadow copy on windows.
 * <p>
 * The service stays running; the shadow set is opened lazily when a shadow file is requested, and when it cannot be
 * opened no shadow is returned.
 */
@AuthScope
public class VSSService extends AbstractIdleService implements IAuthorizedService, IEngineDiagResponder, IShadowFileProvider {
    private static final Logger log = LoggerFactory.getLogger(VSSService.class, " VSS::");

    /**
     * Native VSS wrapper; the default constructor builds it without a native binding off Windows.
     */
    @GuardedBy("this")
    private final VolumeShadowService vss;
    /**
     * The open shadow set, or null. It is stored only after a successful open and cleared by
     * closeVolumeShadowSet; its timestamp decides staleness and re-open throttling.
     */
    @GuardedBy("this")
    private IVolumeShadowSet volumeShadowSet;
    /**
     * Upper-cased fixed-volume root paths, read once at construction and empty off Windows. They
     * are matched against the upper-cased first three characters of a file's absolute path.
     */
    private final Set<String> fixedDrives;
    @GuardedBy("this")
    private long lastInitAttemptTime = 0;
    private final boolean isWindows;
    private final Supplier<Boolean> isAvailableSupplier;
    /**
     * True only when pretendIsWindows is set; every file then passes the fixed-drive check.
     */
    private final boolean treatAllPathsAsFixedDrive;

    /**
     * The retry and snapshot intervals are read on each use, while AVAILABILITY_RECHECK is
     * captured once in the constructor, which is why only that one requires a restart.
     */
    @PropertyContainer
    public static class Config {

        /**
         * Minimum gap between lazy open attempts when no set is open; the default of 1440 minutes
         * is one day.
         */
        @Property(name = "backup.vss.initialize.retry.interval.minutes", defaultValue = "1440", requiresRestart = false)
        @PropertyDescription("The number of minutes between attempts to initialize VSS.")
        static public TimeProperty INITIALIZE_RETRY_INTERVAL = TimeProperty.create(TimeUnit.MINUTES);

        /**
         * Minimum age of the current snapshot before a stale one may be replaced; the default is
         * 60 seconds.
         */
        @Property(name = "backup.vss.snapshot.interval.seconds", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("The minimum number of seconds between VSS snapshots.")
        static public TimeProperty SNAPSHOT_INTERVAL = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "backup.vss.availability.recheck.seconds", defaultValue = "3600", requiresRestart = true)
        @PropertyDescription("The number of seconds to reuse the result of a VSS availability check before rechecking again.")
        static public TimeProperty AVAILABILITY_RECHECK = TimeProperty.create(TimeUnit.SECONDS);
    }

    /**
     * Passes the Windows native binding only on Windows and never pretends.
     */
    public VSSService() {
        this(VolumeShadowService.getInstance(SystemProperties.isOs(Os.Windows) ? new CPNative().getWindowsCPNative() : null), false);
    }

    /**
     * pretendIsWindows forces Windows behaviour and disables the fixed-drive check, but
     * fixedDrives is still filled only on a real Windows host.
     */
    public VSSService(VolumeShadowService vss, boolean pretendIsWindows) {
        this.vss = vss;
        fixedDrives = getFixedDrives();
        isWindows = SystemProperties.isOs(Os.Windows) || pretendIsWindows;
        treatAllPathsAsFixedDrive = pretendIsWindows;
        // The expiry is fixed here, so a later change to the recheck property takes effect only
        // after a new instance is built.
        isAvailableSupplier = Suppliers.memoizeWithExpiration(this::isVssAvilableImpl, Config.AVAILABILITY_RECHECK.getMillis(), TimeUnit.MILLISECONDS);
        if (isWindows) {
            log.debug("constructed");
        }
    }

    /**
     * Cleanup runs before the probe so leftover snapshots are removed first. A failed probe stamps
     * lastInitAttemptTime, and the first request then waits a full retry interval.
     */
    synchronized public void startUp() throws TimeoutException {
        if (isWindows) {
            log.debug("STARTING, fixed drives={}", LangUtils.toString(fixedDrives));
            Stopwatch sw = Stopwatch.createStarted();
            cleanupOldSnapshots();
            checkVolumeShadowSetCreation();
            log.info("STARTED VSSService in {}", sw);
        }
    }

    /**
     * vss.cleanup runs only when a set was open at shutdown.
     */
    synchronized public void shutDown() {
        if (isWindows) {
            Stopwatch sw = Stopwatch.createStarted();
            log.debug("STOPPING");
            if (volumeShadowSet != null) {
                closeVolumeShadowSet();
                vss.cleanup();
            }
            log.info("STOPPED VSSService in {}", sw);
        }
    }

    /**
     * Plan variant: a null planUid skips the per-plan open-files check entirely.
     */
    synchronized public Optional<VolumeShadowFile> getVolumeShadowFile(File realFile, PlanUid planUid, IOpenFilesCheckByPlan eligibilityCheck) {
        if (!isWindows) {
            log.debug("VSS is only active on windows, not returning shadow: {}", realFile);
            return Optional.empty();
        }

        if (!isEligible(realFile, planUid, eligibilityCheck)) {
            log.debug("File is not eligible for shadow copy, not returning shadow: {}", realFile);
            return Optional.empty();
        }

        return getVolumeShadowFile(realFile);
    }

    /**
     * Backup-set variant: the open-files check always consults eligibilityCheck, whatever
     * backupSetId is.
     */
    synchronized public Optional<VolumeShadowFile> getVolumeShadowFile(File realFile, Long backupSetId, IOpenFilesCheckByBackupSet eligibilityCheck) {
        if (!isWindows) {
            log.debug("VSS is only active on windows, not returning shadow: {}", realFile);
            return Optional.empty();
        }

        if (!isEligible(realFile, backupSetId, eligibilityCheck)) {
            log.debug("File is not eligible for shadow copy, not returning shadow: {}", realFile);
            return Optional.empty();
        }

        return getVolumeShadowFile(realFile);
    }

    /**
     * Returns the memoized result; only the first call after each expiry reaches vss.isAvailable.
     */
    public boolean getCachedIsVssAvailable() {
        return isAvailableSupplier.get();
    }

    private boolean isVssAvilableImpl() {
        return vss.isAvailable();
    }

    /**
     * Reached only from the synchronized overloads, so it reads and writes shared state under the
     * instance lock.
     */
    private Optional<VolumeShadowFile> getVolumeShadowFile(File realFile) {
        if (volumeShadowSet == null) {
            long now = Time.getNowInMillis();
            // Throttles opens when no set exists. With the default one day and a failed attempt at
            // time T, requests return empty until now reaches T + 86,400,000 ms; a value of 0 does
            // not block.
            if (now - Config.INITIALIZE_RETRY_INTERVAL.getValueAsInt(TimeUnit.MILLISECONDS) < lastInitAttemptTime) {
                log.debug("SKIP re-create snapshot to avoid excessive attempts, not returning shadow: {}", realFile);
                return Optional.empty();
            }
            // Stamped before opening, so a failed open also starts the wait.
            lastInitAttemptTime = now;

            if (!openVolumeShadowSet()) {
                log.debug("Could not open VolumeShadowSet, not returning shadow: {}", realFile);
                return Optional.empty();
            }
        }

        // A file modified after the snapshot would be read without its latest changes. If the
        // re-open is refused, the request returns empty rather than that stale shadow.
        if (realFile.lastModified() > volumeShadowSet.getTimestamp()) {
            log.debug("VolumeShadowSet is STALE, re-opening to handle file: {}", realFile);
            if (!reopenVolumeShadowSet()) {
                log.debug("Could not re-open VolumeShadowSet, not returning shadow: {}", realFile);
                return Optional.empty();
            }
        }

        // The set may return null for a file, which is turned into an empty Optional here.
        Optional<VolumeShadowFile> shadowFile = Optional.ofNullable(volumeShadowSet.getVolumeShadowFile(realFile));
        if (!shadowFile.isPresent()) {
            log.debug("VolumeShadowSet returned null, not returning shadow: {}", realFile);
        }
        return shadowFile;
    }

    /**
     * Also called by getDiagnostics, which therefore reports the volumes present now rather than
     * the set cached at construction.
     */
    private static Set<String> getFixedDrives() {
        Set<String> volumes = new HashSet<String>();
        if (SystemProperties.isOs(Os.Windows)) {
            Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
            for (Volume fixedRoot : fixedRootFiles) {
                volumes.add(fixedRoot.getRootDir().getPath().toUpperCase());
            }
        }
        return volumes;
    }

    private boolean isFileOnFixedDrive(File file) {
        if (treatAllPathsAsFixedDrive) {
            log.debug("Treating ALL paths as fixed for testing: {}", file);
            return true;
        }

        // For example, "d:\data\a.txt" yields "D:\" and matches only if that exact root is in
        // fixedDrives; a path starting "\\server" yields "\\S" and is treated as not fixed.
        String drive = file.getAbsolutePath().substring(0, 3).toUpperCase();
        return fixedDrives.contains(drive);
    }

    private void cleanupOldSnapshots() {
        if (!vss.isAvailable()) {
            log.debug("Skipping cleanup, vss not available");
            return;
        }
        vss.cleanup();
    }

    /**
     * Only probes creation: the created set is neither opened nor stored, so the first request
     * still opens its own.
     */
    private void checkVolumeShadowSetCreation() {
        if (!vss.isAvailable()) {
            log.debug("Unable to create VolumeShadowSet, vss not available");
            return;
        }

        try {
            vss.createVolumeShadowSet();
        } catch (Exception e) {
            log.warn("Failed to open VolumeShadowService, message={}, cause={}", e.getMessage(), e.getCause());
            lastInitAttemptTime = Time.getNowInMillis(); // don't attempt again until the retry interval has passed
        }
    }

    private boolean isEligible(File file, PlanUid planUid, IOpenFilesCheckByPlan eligibilityCheck) {
        if (!isFileEligible(file)) {
            return false;
        }

        if (planUid != null && !eligibilityCheck.getBackupOpenFilesForPlanUid(planUid)) {
            log.debug("SKIP VSS -- disabled for plan={}, file={}", planUid, file);
            return false;
        }

        return true;
    }

    private boolean isEligible(File file, Long backupSetId, IOpenFilesCheckByBackupSet eligibilityCheck) {
        if (!isFileEligible(file)) {
            return false;
        }

        if (!eligibilityCheck.getBackupOpenFilesForBackupSetId(backupSetId)) {
            log.debug("SKIP VSS - not enabled (backupOpenFiles==false), backupSetId={}, file={}", backupSetId, file);
            return false;
        }

        return true;
    }

    /**
     * Checks null first so the later calls can use the file safely, then rejects directories and
     * files that are not on fixed drives.
     */
    private boolean isFileEligible(File file) {
        if (file == null) {
            log.debug("SKIP VSS - file is null");
            return false;
        }

        if (file.isDirectory()) {
            log.debug("SKIP VSS -- file is a directory, file={}", file);
            return false;
        }

        if (!isFileOnFixedDrive(file)) {
            log.debug("SKIP VSS -- drive not fixed, file={}", file);
            return false;
        }

        return true;
    }

    /**
     * Limits replacement of an existing set. With a 60 s interval and set timestamp T, a re-open
     * is refused while now < T + 60,000 ms.
     */
    private boolean reopenVolumeShadowSet() {
        long lastOpenTime = volumeShadowSet == null ? 0 : volumeShadowSet.getTimestamp();
        long now = Time.getNowInMillis();
        if (now - Config.SNAPSHOT_INTERVAL.getValueAsInt(TimeUnit.MILLISECONDS) < lastOpenTime) {
            log.debug("SKIP re-open VolumeShadowSet, too soon");
            return false;
        }
        return openVolumeShadowSet();
    }

    private boolean openVolumeShadowSet() {
        // Closing first leaves the field null and lastInitAttemptTime at 0. After a failed
        // re-open, the next request therefore finds no set and no throttle and tries again at
        // once.
        closeVolumeShadowSet();

        if (!vss.isAvailable()) {
            log.debug("unable to open VolumeShadowSet, vss not available");
            return false;
        }

        try {
            Stopwatch st = Stopwatch.createStarted();
            IVolumeShadowSet tmp = vss.createVolumeShadowSet();
            // Only a set whose open succeeds is stored; otherwise the field stays null and the
            // method returns false.
            boolean opened = tmp.open(fixedDrives);
            if (opened) {
                volumeShadowSet = tmp;
                log.debug("VolumeShadowSet opened, time={}", st);
            }
            return opened;
        } catch (Exception e) {
            log.warn("Failed to open VolumeShadowService, message={}, cause={}", e.getMessage(), e.getCause());
            return false;
        }
    }

    /**
     * Callers that already hold the lock can invoke it because Java monitors are re-entrant.
     */
    @VisibleForTesting
    synchronized void closeVolumeShadowSet() {
        if (volumeShadowSet != null) {
            volumeShadowSet.close();
            volumeShadowSet = null;
            lastInitAttemptTime = 0;
        }
    }

    @Override
    public JsonElement getDiagnostics() {
        JsonObject diagObj = new JsonObject();
        diagObj.addProperty("IsWindows", isWindows);
        diagObj.addProperty("TreatAllPathsAsFixedDrive", treatAllPathsAsFixedDrive);
        diagObj.add("LastInitTime", JsonUtil.toJson(new Date(lastInitAttemptTime)));
        diagObj.add("FixedDrives", JsonUtil.toJsonFromStringCollection(getFixedDrives()));
        return diagObj;
    }
}
