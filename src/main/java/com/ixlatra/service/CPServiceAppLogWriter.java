/*
 * Builds a plain-text diagnostic report of the running service in the inherited builder and
 * returns the absolute log directory path. It first writes environment and version lines. It stops
 * early, leaving a shorter report, when config or identity is missing, while startup is still
 * running, or when there is no backup controller. A full report then adds license, users,
 * computers, fallbacks, backup settings per backup set, destinations with completion percentages,
 * system figures and the whole config. The computer and user helpers each write a one-line
 * summary, and getConfManifestPath resolves a manifest path through computer, user and service
 * config in turn.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.bandwidth.BandwidthRate;
import com.renrilin.licensedfeature.GetLicensedFeaturesCmd;
import com.renrilin.net.ClientNetwork;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.lorbetec.service.AgentPaths;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Service-specific report writer; each instance reads all its state from the one CPService given
 * at construction, through the inherited builder, line and header helpers.
 */
public class CPServiceAppLogWriter extends AppLogWriter {

    /**
     * Source of the config, model, backup controller, users and runtime read on each report.
     */
    private final CPService app;
    /**
     * Gives the log directory whose absolute path every return of writeDetails hands back.
     */
    private final AgentPaths agentPaths = new AgentPaths();

    CPServiceAppLogWriter(CPService app) {
        this.app = app;
    }

    /**
     * Appends to the same builder on every path and returns the log directory path from each of
     * its four exits, so a caller gets the path even when the report is cut short.
     */
    @Override
    protected String writeDetails() {
        final StringBuilder b = builder;
        final long now = Time.getNowInMillis();
        final String os = SystemProperties.getOsDetails();
        final String jvm = SystemProperties.getJvmDetails();
        // Computed before anything that can return early, so the early exits can return it.
        final String logPath = agentPaths.getLogDirectory().toAbsolutePath().toString();

        b.append(LINE);
        line("DateTime    ", new Date());
        line("OS          ", os);

        // The distribution line is written only on Linux, where an OsInfoUtil is obtained through
        // the dependency bridge.
        if (SystemProperties.isOs(Os.Linux)) {
            OsInfoUtil osInfoUtil = DependencyInjectionBridge.getDependency(OsInfoUtil.class);
            String distribution = osInfoUtil.getOsDistribution() + " " + osInfoUtil.getOsDistributionVersion();
            line("Distribution", distribution);
        }

        line("JVM         ", jvm);
        line("Locale      ",
             Locale.getDefault().getDisplayName(Locale.ENGLISH) + ", " + System.getProperty("user.timezone"));
        line("User        ", System.getProperty("user.name") + ", " + System.getProperty("user.home"));
        b.append(NEWLINE);
        line("Application ", "LorbeTec");
        line("CPVERSION   ", CPVersion.asString());
        final ServiceConfig conf = app.getConfig();
        final IdentityInfo appguid = app.getIdentityInfo();

        // Everything after this point dereferences conf or the identity, so without either only
        // the environment and version lines are written.
        if (conf == null || appguid == null) {
            return logPath;
        }

        final BackupConfig bc = conf.serviceBackup.backup;
        final String guid = String.format("%s from %s", appguid, appguid.getOrigin());
        line("CPGUID      ", guid);
        line("WorkingDir  ", System.getProperty("user.dir"));
        line("LogDir      ", Path.of(logPath).toAbsolutePath());

        final Path confDir = conf.getConfPath().toAbsolutePath();
        line("AppDataDir  ", confDir.getParent());
        line("ConfDir     ", confDir);

        final String cachePath = bc.cachePath.getValue();
        line("CacheDir    ", cachePath);

        final String archiveDir = bc.manifestPath.getValue();
        line("ArchiveDir  ", archiveDir);

        // Any Throwable here, such as a missing jvm_args file in the config directory, drops only
        // the remaining JVM lines. JavaOptions is already written if the runtime bean call
        // succeeded.
        try {
            final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            line("JavaOptions ", arguments);
            final Path jvmArgsFile = confDir.resolve("jvm_args");
            line("JVM_ARGS    ", Files.readAllLines(jvmArgsFile));
        } catch (Throwable ignored) {
            // various tolerable errors, but give up on the jvm args
        }

        // With no start args the line is written with an empty value rather than "null".
        final String startArgs = (app.getStartArgs() != null) ? Arrays.toString(app.getStartArgs()) : "";
        line("Args        ", startArgs);
        line("LibraryPath ", System.getProperty("java.library.path"));
        line("JNALibPath  ", System.getProperty("jna.library.path"));

        // During startup the model and backup controller are not read; the report ends after the
        // environment and path lines with a truncation note.
        if (app.isStarting()) {
            b.append("(log truncated -- startup in progress)");
            b.append(NEWLINE);
            return logPath;
        }

        if (SystemProperties.isOs(Os.Macintosh)) {
            line("Bundled     ", app.getModel().isFixedInfoPlist());
            if (Objects.equals(System.getProperty("mac.rosetta.translation"), "true")) {
                b.append("NOTICE: Intel application running on Apple Silicon.");
            }
        }

        final ServiceModel model = app.getModel();

        // The model is fetched above, but nothing past this check is written unless a backup
        // controller is present.
        if (!app.getOptionalBackupController().isPresent()) { // upgrading or something...
            b.append("(log truncated -- upgrade in progress)");
            b.append(NEWLINE);
            return logPath;
        }

        final BackupController backup = app.getBackupController();

        header("LICENSE", true);
        line("ServiceModel.authorized        ", model.isAuthorized());

        // License details are written only when the model is authorized, and the runtime commands
        // run only when the runtime is authorized as well.
        if (model.isAuthorized()) {
            line("AuthorizedService.authRules         ", DependencyInjectionBridge.getDependency(AuthorizedService.class).getAuthRules());
            line("ServiceModel.license           ", model.getLicense());

            if (app.isAuthorizedRuntime()) {
                line("LicensedFeatures               ", app.getRuntime().run(new GetLicensedFeaturesCmd()));

                final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
                line("securityKeyType                ", keys.getSecurityKeyType());
                // Only each key's hash is written, or null when that key is absent, so the key
                // material itself never enters the log.
                line("dataKey[checksum]              ", keys.getDataKey() == null ? null : keys.getDataKey().getHash());
                line("secureDataKey[checksum]        ", keys.getSecureDataKey() == null ? null : keys.getSecureDataKey().getHash());
                line("secureDataKeyQA[checksum]      ", keys.getSecureDataKeyQA() == null ? null : keys.getSecureDataKeyQA().getHash());
            }
        }

        header("SOCIAL NETWORK", true);

        header("USERS", false);
        final User myUser = app.getMyUser();
        user(myUser);
        b.append(NEWLINE);

        final List<User> users = model.getSocial().getUsers();
        // The own user is written first, so the loop skips the entry with the same user id to
        // avoid listing it twice.
        for (User user : users) {
            if (user.getUserId() == myUser.getUserId())
                continue;
            user(user);
            b.append(NEWLINE);
        }

        header("COMPUTERS", false);
        final Computer myComputer = app.getMyComputer();
        computer(myComputer);
        b.append(NEWLINE);

        // The own computer is written first, then the computers from the social model, each
        // followed by a newline.
        List<Computer> computers = model.getSocial().getComputers();
        for (Computer c : computers) {
            if (c.getGuid() == myComputer.getGuid())
                continue;
            computer(c);
            b.append(NEWLINE);
        }

        header("FALLBACKS", false);
        List<AuthorityFallback> fallbacks = model.getFallbacks().getFallbacks();
        // One line per fallback, with host:port for primary and secondary only when present. With
        // no primary the line starts with ", secondary=", and lastConnected is always written.
        for (AuthorityFallback fallback : fallbacks) {
            if (fallback.getPrimary() != null) {
                b.append("primary=").append(fallback.getPrimary().getHost()).append(":").append(fallback.getPrimary().getPort());
            }
            if (fallback.getSecondary() != null) {
                b.append(", secondary=").append(fallback.getSecondary().getHost()).append(":").append(fallback.getSecondary().getPort());
            }
            b.append(", lastConnected=").append(fallback.getLastConnectedTs());
            b.append(NEWLINE);
        }

        header("OUTBOUND BACKUP", true);
        line("backupEnabled                 ", backup.isBackupEnabled());
        // The not-ready code is written only when backup is disabled, as the reason.
        if (!backup.isBackupEnabled()) {
            line("backupDisabledCode            ", backup.getBackupNotReadyCode());
        }
        // Configured rates are kilobytes per second, shown converted to bits per second.
        line("highBandwidthRate             ", BandwidthRate.inKiloBytesPerSecond(conf.serviceBackup.highBandwidthRate.getValue()).asBitsPerSecond()
                                                        + " bps (network throttle, user away)");

        line("lowBandwidthRate              ", BandwidthRate.inKiloBytesPerSecond(conf.serviceBackup.lowBandwidthRate.getValue()).asBitsPerSecond()
                                                        + " bps (network throttle, user present)");

        line("lanHighBandwidthRate          ", BandwidthRate.inKiloBytesPerSecond(conf.serviceBackup.lanHighBandwidthRate.getValue()).asBitsPerSecond()
                                                        + " bps (network throttle, user away)");

        line("lanLowBandwidthRate           ", BandwidthRate.inKiloBytesPerSecond(conf.serviceBackup.lanLowBandwidthRate.getValue()).asBitsPerSecond()
                                                        + " bps (network throttle, user present)");

        // CPU throttle rates are written as stored, with no unit conversion.
        line("idleThrottleRate              ", bc.idleThrottleRate + " (cpu throttle, user away)");
        line("activeThrottleRate            ", bc.activeThrottleRate + " (cpu throttle, user present)");

        final List<BackupSetConfig> sets = bc.backupSets.values();
        // Each backup set gets its own header. Scan lines need a set-up controller, and "NA" marks
        // a set that has no scan stats.
        for (BackupSetConfig set : sets) {
            header("BACKUP SET " + set.getId(), false);
            line("backupPaths                   ", set.backupPaths.pathSet.getValue());
            // The stored lastModified value is treated as epoch milliseconds.
            line("backupPaths.lastModified      ", new Date(set.backupPaths.lastModified.getValue()));
            if (backup.isSetUp()) {
                final Optional<IScanStats> scanStats = backup.getScanStats(set.getId());
                line("scanning                      ", scanStats.isPresent() ? scanStats.get().isScanning() : "NA");
                line("checkingForDeletes            ", scanStats.isPresent() ? scanStats.get().isCheckingForDeletes() : "NA");

                if (scanStats.isPresent()) {
                    if (!scanStats.get().isScanning()) { // only worth grabbing stats when not scanning
                        line("totalFiles                    ", scanStats.get().getTotalFiles());
                        line("totalSize                     ", Formatter.getFileSizeString(scanStats.get().getTotalSize()));
                    }
                }
            }
            // The set's backup frequency is shown under the watcher label; minute-based retention
            // fields below go through durMin instead.
            line("watcherNoActivityInterval     ", dur(set.retentionPolicy.backupFrequency) + " (backup frequency)");
            line("backupOpenFiles               ", set.backupOpenFiles);
            line("backupRunWindow               ", set.backupRunWindow);
            line("scanInterval                  ", dur(set.scanInterval));
            line("scanTime                      ", set.scanTime);
            line("compression                   ", set.compression);
            line("encryptionEnabled             ", set.encryptionEnabled);
            line("dataDeDuplication             ", set.dataDeDuplication);
            line("keepDeleted                   ", set.retentionPolicy.keepDeleted);
            line("keepDeletedMinutes            ", durMin(set.retentionPolicy.keepDeletedMinutes));
            line("versionLastWeekInterval       ", durMin(set.retentionPolicy.versionLastWeekInterval));
            line("versionLastNinetyDaysInterval ", durMin(set.retentionPolicy.versionLastNinetyDaysInterval));
            line("versionLastYearInterval       ", durMin(set.retentionPolicy.versionLastYearInterval));
            line("versionPrevYearsInterval      ", durMin(set.retentionPolicy.versionPrevYearsInterval));
        }

        header("DESTINATIONS", true);
        final List<IBackupClient> targets = backup.getBackupClients();
        // Each backup client is matched to a social computer by target id. Clients with no
        // matching computer, or whose computer isn't a target, are left out.
        for (IBackupClient target : targets) {
            final Computer c = model.getSocial().getComputer(target.getTargetId());
            if (c == null || !c.isTarget())
                continue;
            header("DESTINATION", false);
            computer(c);
            if (c.isChild()) {
                // builder and b are the same object (b was taken from builder at the top), so the
                // mixed use appends to one report.
                builder.append(", manifest=").append(getConfManifestPath(c));
            }
            builder.append(", cache=").append(target.getArchiveFolderPath());

            if (backup.isSetUp()) {
                final BackupClientStats stats = target.getStats();
                if (stats != null) {
                    for (FileTodoStats fts : stats.getAllFileTodoStats()) {
                        final Optional<IScanStats> scanStats = backup.getScanStats(fts.getBackupSetId());
                        if (scanStats.isPresent()) {
                            b.append(NEWLINE);
                            b.append(" - setId=").append(fts.getBackupSetId()).append(": ")
                                .append(CPClientRule.getBackupCompletedRatio(scanStats, fts) * 100).append("% complete");
                        }
                    }
                }
            }
            b.append(NEWLINE);
        }

        header("SYSTEM (network, memory, disk, etc)", true);
        line("localHostAddress", new ClientNetwork().getComputerHostAddress());
        line("memory          ", SystemProperties.getMemoryDetails());
        final DiskSpace diskSpace;
        // Disk space is measured for C:\ on Windows and for the root directory elsewhere.
        if (SystemProperties.isOs(Os.Windows)) {
            diskSpace = new DiskSpace(new File("C:\\"));
        } else {
            diskSpace = new DiskSpace(new File("/"));
        }
        line("diskSpace       ", diskSpace);

        header("CONFIG FILE", true);
        // The whole config is dumped through its string form, followed by a blank line.
        b.append(conf).append(NEWLINE).append(NEWLINE);

        return logPath;
    }

    /**
     * Writes one computer on the current line with no trailing newline. The role label is SELF,
     * OWN, FOLDER or CPC, with a userId for anyone else. A FOLDER (own child computer) returns
     * right after its label, so it gets no addresses or connection state.
     */
    private void computer(Computer c) {
        builder.append(c.getGuid()).append(", ").append(c.getDisplayName());
        if (c.isSelf()) {
            builder.append(", SELF");
        } else if (c.isOwn()) {
            if (c.isChild()) {
                builder.append(", FOLDER");
                return;
            } else {
                builder.append(", OWN");
            }
        } else if (c.isCpc()) {
            builder.append(", CPC");
        } else {
            builder.append(", userId=").append(c.getUserId());
        }
        builder.append(", private=").append(c.getFullAddress());
        if (c.getPublicLocation() != null) {
            builder.append(", public=").append(c.getPublicLocation().getFullAddress());
        }
        if (c.isConnected()) {
            // Connected time is the current time minus the connect timestamp, formatted as a short
            // elapsed string.
            builder.append(", connectedFor=").append(
                Time.getLoggingElapsedTimeShortString(Time.getNowInMillis() - c.getConnectedTimeInMillis()));
        } else {
            builder.append(", disconnectCode=").append(c.getDisconnectedCode());
        }
    }

    /**
     * Writes one user on the current line, marked SELF or CPC by comparing ids. Email is added
     * only when it differs from the username and nickname only when it isn't blank. Offered bytes
     * are shown only when zero or more, so a negative value such as -1 is left out.
     */
    private void user(User u) {
        final int cpcUserId = app.getCPC().getUserId();
        final int myUserId = app.getMyUser().getUserId();
        builder.append(u.getUserId()).append(", ").append(u.getUsername());
        if (u.getUserId() == myUserId) {
            builder.append(", SELF");
        } else if (u.getUserId() == cpcUserId) {
            builder.append(", CPC");
        }
        builder.append(", ").append(u.getDisplayName()).append(", org=").append(u.getOrgId()).append("-")
            .append(u.getOrgName());
        if (!Objects.equals(u.getUsername(), u.getEmail())) {
            builder.append(", ").append(u.getEmail());
        }
        if (StringUtils.isNotBlank(u.getNickname())) {
            builder.append(", nickname=").append(u.getNickname());
        }
        final long offered = u.getOfferedBytes();
        if (offered >= 0) {
            builder.append(", offeredBytes=").append(Formatter.getFileSizeString(u.getOfferedBytes()));
        }
    }

    /**
     * Falls back from the computer's own manifest path to its user's, then to the service backup
     * manifest path, moving on whenever the current value is blank. It requires a ComputerConfig
     * for the computer's guid, since that config is dereferenced directly. The result can still be
     * blank if all three are blank.
     */
    private String getConfManifestPath(Computer computer) {
        final ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!StringUtils.isNotBlank(manifestPath)) {
            final UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!StringUtils.isNotBlank(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }

}
