/*
 * Writes a diagnostic snapshot of the running service to the log, split into sections chosen by
 * the first argument, which defaults to "all". execute always logs a header with the guid,
 * environment and locale, then runs each section whose key matches the argument
 * case-insensitively; with "all" it runs every section except vss, manifest and netstat, which run
 * only when named. init must run before execute so the CPService field is set, and dumpAll does
 * both for callers wanting a full dump. dumpFiles, logDir and logFile walk directories
 * recursively, dumpEngineDiag pretty-prints responder JSON, and dumpVss runs a batch script on
 * Windows. Several sections catch their own failures so later sections still run.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.ClientNetwork;
import com.renrilin.os.CPNative;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.vss.IVssApi;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;
import com.lorbetec.service.AgentPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;

/**
 * Dump current state to the log file in an easy to read format.
 * 
 */
@NoAuthentication
public class DumpCommand extends ClientBackupCommand {

    // ******************************************************
    // Members
    // ******************************************************
    
    private static final Logger log = LoggerFactory.getLogger(DumpCommand.class);
    
    /**
     * Recognised values for the first argument, compared with equalsIgnoreCase, so "THREADS" and
     * "threads" behave the same. ALL turns on every section except VSS, MANIFEST and NETSTAT.
     */
    public interface DumpParams {
        public static final String ALL = "all";
        public static final String APP = "app";
        public static final String DISK = "disk";
        public static final String PEER = "peer";
        public static final String BACKUP = "backup";
        public static final String ENV = "env";
        public static final String IFCONFIG = "ifconfig";
        public static final String MEMORY = "memory";
        public static final String THREADS = "threads";
        public static final String VSS = "vss";
        public static final String MANIFEST = "manifest";
        public static final String NETSTAT = "netstat";
        public static final String ENGINE = "engine";
        public static final String FILES = "files";
        public static final String SECURITY_PROVIDERS = "security-providers";
    }

    /**
     * The same app given to init, held as the concrete CPService type to reach service-only calls
     * such as getDiagnosticResponders, logIds and writeAppLog; it stays null until init runs.
     */
    private CPService app = null;

    // ******************************************************
    // ICommand Implementation
    // ******************************************************

    @Override
    public void init(IBackupApp app) {
        super.init(app);
        // Throws ClassCastException when the app passed in is not a CPService.
        this.app = (CPService) app;
    }
    
    /**
     * Builds a fresh command, initialises it with the given app and runs it with "all", exactly as
     * if the dump command were invoked with that argument; the CommandResult made here is not
     * returned.
     */
    static void dumpAll(final IBackupApp theApp) throws Exception {
        final CommandInfo ci = new CommandInfo("dump");
        final DumpCommand dump = new DumpCommand();
        dump.init(theApp);
        dump.execute(new CommandResult(ci, new String[] { "all" }), "all");
    }

    @Override
    public void execute(CommandResult result, String... arg) throws Exception {
        // With no arguments, execute(result) behaves like execute(result, "all").
        String param = arg.length > 0 ? arg[0] : "all";

        log.info("*********************** START DUMP " + param + " ****************************");
        log.info("CPGUID = " + app.getMyGuid());
        // The distribution line is logged only on Linux, from an injected OsInfoUtil.
        if (SystemProperties.isOs(Os.Linux)) {
            OsInfoUtil osInfoUtil = DependencyInjectionBridge.getDependency(OsInfoUtil.class);
            String distribution = osInfoUtil.getOsDistribution() + " " + osInfoUtil.getOsDistributionVersion();
            log.info("Distribution = " + distribution);
        }
        SystemProperties.logEnvironment(Level.INFO);
        log.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));

        // Computed once; each section below checks param against its own key or this flag.
        boolean all = DumpParams.ALL.equalsIgnoreCase(param);
        if (param.equalsIgnoreCase(DumpParams.FILES) || all) {
            dumpFiles();
        }

        // SERVICE ENV
        if (param.equalsIgnoreCase(DumpParams.ENV) || all) {
            log.info("-------------- ENV --------------");
            try {
                // Throwable is caught so that a missing or failing runtime management bean still
                // lets the rest of the dump run.
                List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
                log.info("JavaOptions = " + arguments);
            } catch (Throwable e) {
                log.info("JavaOptions not found.");
            }

            try {
                AgentPaths paths = DependencyInjectionBridge.getDependency(AgentPaths.class);
                // Reads the jvm_args file in the agent conf directory; any read failure, a missing
                // file included, is reported as default options being in use.
                Path jvmArgsFile = paths.getConfDirectory().resolve("jvm_args");
                log.info("JVM_ARGS = " + Files.readAllLines(jvmArgsFile));
            } catch (Exception e) {
                log.info("JVM_ARGS not found, default java options are in use.");
            }

            app.getConfig().log();
            SystemProperties.dumpProperties(log);

            log.info("-------------- END ENV --------------");
        }

        // VSS
        if (param.equalsIgnoreCase(DumpParams.VSS)) {
            // Not part of "all"; dumpVss also returns at once when not on Windows.
            dumpVss();
        }
        
        // ENGINE DIAGNOSTICS
        if (param.equalsIgnoreCase(DumpParams.ENGINE) || all) {
            dumpEngineDiag();
        }

        // One ClientNetwork serves the ifconfig, netstat and app sections.
        final ClientNetwork network = new ClientNetwork();

        // THREADS
        if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
            log.info("-------------- THREADS --------------");
            LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
            log.info("-------------- END THREADS --------------");
        }

        // DISK
        if (param.equalsIgnoreCase(DumpParams.DISK) || all) {
            StringBuilder sb = new StringBuilder();
            // Each fixed root volume adds one indented line with its root, free space and total
            // space. A NullPointerException for one volume is logged at debug level and that
            // volume is left out, so the other volumes still appear.
            Collection<Volume> collection = RootPaths.getFixedRootFiles();
            for (Volume v : collection) {
                try {
                    DiskSpace ds = new DiskSpace(v.getRootDir());
                    sb.append("   ").append(v.getRootDir());
                    sb.append(" ").append(CPFormatter.getFileSizeString(ds.getFreeSpace())).append(" Free, ");
                    sb.append(CPFormatter.getFileSizeString(ds.getTotalSpace())).append(" Total").append("\n");
                } catch (NullPointerException e) {
                    log.debug("NPE generating disk stats for volume={}", e, v);
                }
            }
            log.infoWithNewlines("== DISKS ==\n" + sb);
        }

        // IFCONFIG
        if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
            String ifconfig = network.ifconfig();
            log.infoWithNewlines("== IFCONFIG ==\n" + ifconfig);
        }

        // MEMORY
        if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
            SystemProperties.logMemory("ServiceCommand", Level.INFO);
        }

        // PEER
        if ((param.equalsIgnoreCase(DumpParams.PEER) || all) && app != null) {
            log.info("-------------- PEER --------------");
            clientBackupApp.getPeer().log();
            log.info("-------------- END PEER --------------");
        }

        // BACKUP
        if ((param.equalsIgnoreCase(DumpParams.BACKUP) || all) && app != null) {
            log.info("-------------- BACKUP --------------");
            clientBackupApp.getBackup().log();
            log.info("-------------- END BACKUP --------------");
        }
        
        if (param.equalsIgnoreCase(DumpParams.MANIFEST)) {
            // Arguments are positional: arg[1] is localTarget, arg[2] the source guid, arg[3] the
            // target guid, and optional arg[4] and arg[5] set includeFileHistories and
            // decryptFiles, both false by default. For example "manifest true 12 34" dumps with
            // both flags false. With fewer than four arguments nothing is dumped and nothing is
            // logged. A non-numeric guid makes Long.parseLong throw out of execute, while any flag
            // text other than "true" (any case) parses as false.
            if (arg.length >= 4) {

                final boolean localTarget = Boolean.parseBoolean(arg[1]);
                final long sourceGuid = Long.parseLong(arg[2]);
                final long targetGuid = Long.parseLong(arg[3]);

                boolean includeFileHistories = false;
                boolean decryptFiles = false;

                if (arg.length > 4) {
                    includeFileHistories = Boolean.parseBoolean(arg[4]);
                }
                if (arg.length > 5) {
                    decryptFiles = Boolean.parseBoolean(arg[5]);
                }

                // A null entity is logged with the three lookup values instead of failing.
                final IBackupEntity be = getBackupEntity(localTarget, sourceGuid, targetGuid);
                if (be != null) {
                    be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
                } else {
                    log.info(
                        "BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + localTarget + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
                }
            }
        }

        // NETSTAT
        if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
            // Netstat runs only when named; "all" skips it.
            log.infoWithNewlines("== NETSTAT ==\n{}", network.netstat());
        }

        // SYSTEM CHECKS
        if (all) {
            // Runs only for "all"; no single key selects it.
            log.info("-------------- SYSTEM CHECKS --------------");
            SystemWatcher.log();
        }

        // APP, ALL
        if (param.equalsIgnoreCase(DumpParams.APP) || all) {
            // Logs ids, model, identity, outbound network and bandwidth settings, the schedule
            // fields of each backup set, then the backup clients.
            log.info("-------------- APP --------------");
            app.logIds();

            log.info("--- MODEL ---");
            app.getModel().log();

            app.getIdentityInfo().log();

            ServiceConfig config = app.getConfig();

            log.info("--- OUTBOUND BACKUP ---");
            log.info("localHostAddress=" + network.getComputerHostAddress());
            log.info("routerIP=" + network.getRouterIP());
            log.info("isBackupEnabled=" + app.getBackup().isBackupEnabled());
            BackupNotReadyCode backupDisabledCode = app.getBackup().getBackupNotReadyCode();
            // The not-ready code is logged only when one is set.
            if (backupDisabledCode != null) {
                log.info("backupDisabledCode=" + backupDisabledCode);
            }
            log.info("highBandwidthRate=" + config.serviceBackup.highBandwidthRate);
            log.info("lowBandwidthRate=" + config.serviceBackup.lowBandwidthRate);
            log.info("idleThrottleRate=" + config.serviceBackup.backup.idleThrottleRate);
            log.info("activeThrottleRate=" + config.serviceBackup.backup.activeThrottleRate);

            for (BackupSetConfig b : config.serviceBackup.backup.backupSets.values()) {
                log.info("--- BACKUP SET ---");
                log.info("backupSetId=" + b.getId());
                log.info("priority=" + b.priority);
                log.info("backupFrequency=" + b.retentionPolicy.backupFrequency);
                log.info("backupRunWindow=" + b.backupRunWindow);
                log.info("scanInterval=" + b.scanInterval);
                log.info("scanTime=" + b.scanTime);
                log.info("backupOpenFiles=" + b.backupOpenFiles);
            }

            log.info("--- V1 BACKUP CLIENTS ---");
            // The client list is walked twice so V1 and V3 clients print in separate groups, V1
            // first; clients of any other archive type are not dumped.
            for (IBackupClient v3orV1client : app.getBackup().getBackupClients()) {
                if (v3orV1client.getArchiveType() == ArchiveType.ARCHIVE_V1) {
                    v3orV1client.dumpState();
                }
            }

            log.info("--- V3 BACKUP CLIENTS ---");
            for (IBackupClient v3orV1client : app.getBackup().getBackupClients()) {
                if (v3orV1client.getArchiveType() == ArchiveType.ARCHIVE_V3) {
                    v3orV1client.dumpState();
                }
            }

            log.info("-------------- END APP --------------");
        }

        // Security Providers
        if (param.equalsIgnoreCase(DumpParams.SECURITY_PROVIDERS) || all) {
            log.info("-------------- SECURITY PROVIDER --------------");
            // Logs each registered JCA provider, in the JVM's preference order, with name, version
            // and info.
            Arrays.asList(Security.getProviders()).forEach(
                    (sp) -> log.info("Security Provider: {} ({}) - {}", sp.getName(), sp.getVersionStr(), sp.getInfo()));
            log.info("-------------- END SECURITY PROVIDER --------------");
        }

        // Version and guid are repeated at the end so both ends of a dump block identify the
        // instance.
        log.info("CPVERSION: " + CPVersion.asString());
        log.info("CPGUID = " + app.getMyGuid());
        
        if (all) {
            // Only a full dump also writes the app log.
            app.writeAppLog();
        }
        log.info("*********************** END DUMP " + param + " ****************************");
    }

    /**
     * Lists the app data, Java library and native library directories in turn. Any Throwable, such
     * as a failed dependency lookup or an unset java.library.path reaching Paths.get, stops the
     * remaining listings here while execute carries on.
     */
    private void dumpFiles() {
        log.info("-------------- FILES --------------");
        try {
            AgentPaths paths = DependencyInjectionBridge.getDependency(AgentPaths.class);

            log.info("---- App Data ----");
            logDir(paths.getAppDataDirectory());

            log.info("---- Java Libraries ----");
            logDir(getJavaLibDir());
            
            log.info("---- Native Libraries ----");
            logDir(Paths.get(System.getProperty("java.library.path")));
        } catch(Throwable t) {
            log.warn("Unable to list files", t);
        }
        log.info("-------------- END FILES --------------");
    }

    /**
     * Builds one JSON object keyed by each responder's simple class name; a second responder with
     * the same simple name replaces the first's entry. The object is reparsed from its string form
     * and printed with pretty printing, and any failure is logged as a warning without stopping
     * execute.
     */
    private void dumpEngineDiag() {
        log.info("-------------- ENGINE DIAG --------------");
        try {
            final JsonObject responseObject = new JsonObject();
            for (IEngineDiagResponder diagResponder : app.getDiagnosticResponders()) {
                responseObject.add(diagResponder.getClass().getSimpleName(), diagResponder.getDiagnostics());
            }
            final Gson gson = new GsonBuilder().setPrettyPrinting().create();
            final JsonElement jsonElement = new JsonParser().parse(responseObject.toString());
            final String prettyJsonString = gson.toJson(jsonElement);
            log.infoWithNewlines("{}", prettyJsonString);
        } catch(Throwable t) {
            log.warn("Unable to get engine diagnostics", t);
        }
        log.info("-------------- END ENGINE DIAG --------------");
    }
    
    /**
     * Derives the Java library directory from the parent of java.library.path. For example, a
     * value of /opt/app/nlib gives /opt/app/lib, or /opt/app/Resources/lib on Mac. In a dev
     * environment ./build/dependencies is returned, but only once the empty and parent checks
     * pass. Null is returned when the property is empty or has no parent, and logDir treats null
     * as nothing to list.
     */
    private Path getJavaLibDir() {
        // Use the parent of "java.library.path" to find the java lib directory
        String libProp = System.getProperty("java.library.path");
        if (Strings.isEmpty(libProp)) {
            return null;
        }
        Path parent = Paths.get(libProp).getParent();
        if (parent == null) {
            return null;
        }
        if (SystemProperties.isDevEnv()) {
            return Paths.get(".").resolve("build/dependencies");
        }
        // For Mac look in Resources/lib, for everything else look in lib only
        return SystemProperties.isOs(Os.Macintosh) ? parent.resolve("Resources/lib") : parent.resolve("lib");
    }
    
    /**
     * Logs the directory's own line, then its children in sorted order, descending into
     * subdirectories depth-first.
     */
    private void logDir(Path p) {
        if (p == null) {
            return;
        }
        log.info(p + ", " + p.toFile().length() + ", " + new Date(p.toFile().lastModified()));
        // Try-with-resources closes the listing stream; a listing error logs a warning for this
        // directory only, so sibling directories are still walked.
        try (Stream<Path> children = Files.list(p).sorted()) {
            children.forEach((f) -> {
                if (Files.isDirectory(f)) {
                    logDir(f);
                } else {
                    logFile(f.toFile());
                }
            });
        } catch(Exception e) {
            log.warn("Error listing files in " + p);
        }
    }
    
    private void logFile(File f) {
        log.info(f + ", " + f.length() + ", " + new Date(f.lastModified()));
    }

    // ******************************************************
    // Other
    // ******************************************************

    /**
     * Dump the status of Volume Shadow Copy Service.
     */
    private void dumpVss() {

        // Off Windows nothing is logged, not even the section markers.
        if (!SystemProperties.isOs(Os.Windows)) {
            return;
        }

        log.info("-------------- VSS --------------");

        String username = SystemProperties.getUserName();
        String os = SystemProperties.getOsDetails();
        String jvmDetails = SystemProperties.getJvmDetails();

        // Initialize VSS before running the dump script
        try {
            CPNative cpNative = new CPNative();
            IVssApi vssApi = cpNative.getWindowsCPNative();
            // Probing availability initialises the shadow copy service before the script runs; any
            // failure is ignored.
            VolumeShadowService.getInstance(vssApi).isAvailable();
        } catch (Throwable t) {
            // ignored, the dump script runs regardless
        }

        // Runs bin\vss.bat through cmd, resolved against the working directory, passing OS
        // details, JVM details and the user name as arguments.
        String[] cmd = Arrays.asList("cmd", "/C", "bin\\vss.bat", os, jvmDetails, username).toArray(new String[0]);
        try {
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            // Output and error streams go to separate buffers; the error section is logged only
            // when it holds text.
            SystemCommandRunner runner = new SystemCommandRunner(cmd, false).stdErr(errBuf).stdOut(outBuf);
            runner.start();

            log.infoWithNewlines("== VSS ==\n" + outBuf.toString());
            if (errBuf.length() > 0) {
                log.infoWithNewlines("== VSS ERROR ==\n" + errBuf.toString());
            }
        } catch (Throwable e) {
            // Any failure is logged as a warning whose message includes the full command line.
            DebugException d = new DebugException("Problem running vss dump cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }

        log.info("-------------- END VSS --------------");
    }

}
