// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandPermission;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

/**
 * The service's own commands: each constant is a command name, bound by name to the class that runs it.
 */
public interface ServiceCommand extends ICliCommandMapping {

    @RemoteCommand(impl = "com.ixlatra.service.command.HelpCommand")
    @CommandUsage("help [all]")
    @CommandDescription("Lists the commands.")
    String HELP = "help";

    @RemoteCommand(impl = "com.ixlatra.service.command.VersionCommand")
    @CommandUsage("version [<versionTimestamp>]")
    @CommandDescription("Shows the version of the service, or the version a timestamp stands for.")
    String VERSION = "version";

    @RemoteCommand(impl = "com.ixlatra.service.command.TimeCommand", visible = false)
    @CommandUsage("time [show|reset|now|<yyyy/MM/dd> [HH:mm]|<+/-n> <unit>]")
    @CommandDescription("Shows the service time, or sets an absolute time or an offset.")
    @CommandPermission("admin")
    String TIME = "time";

    @RemoteCommand(impl = "com.ixlatra.service.command.SleepCommand")
    @CommandUsage("sleep [<minutes>|reset]")
    @CommandDescription("Sets the minutes of the system sleep check, or resets it.")
    String SLEEP = "sleep";

    @RemoteCommand(impl = "com.ixlatra.service.command.PropertyShowCommand")
    @CommandUsage("property.show [<namePattern>]")
    @CommandDescription("Shows the system properties, optionally those whose name matches.")
    @CommandPermission("admin")
    String PROPERTY_SHOW = "property.show";

    @RemoteCommand(impl = "com.ixlatra.service.command.PropertySetCommand")
    @CommandUsage("property.set <name> <value> [save]")
    @CommandDescription("Sets an allowed property; save keeps it.")
    @CommandPermission("admin")
    String PROPERTY_SET = "property.set";

    @RemoteCommand(impl = "com.ixlatra.service.command.PropertyRemoveCommand")
    @CommandUsage("property.remove <name>")
    @CommandDescription("Removes a property.")
    @CommandPermission("admin")
    String PROPERTY_REMOVE = "property.remove";

    @RemoteCommand(impl = "com.ixlatra.service.command.LogCommand")
    @CommandUsage("log [<logger>] [<level>] [save]")
    @CommandDescription("Shows or sets the level of a logger or of the root logger.")
    @CommandPermission("admin")
    String LOG = "log";

    @RemoteCommand(impl = "com.ixlatra.service.command.ShowStatsCommand")
    @CommandUsage("showstats [<level>]")
    @CommandDescription("Sets the logging level of the scan and backup stats.")
    @CommandPermission("admin")
    String SHOW_STATS = "showstats";

    @RemoteCommand(impl = "com.ixlatra.service.command.SystemInfoCommand")
    @CommandUsage("systeminfo")
    @CommandDescription("Shows memory, JVM and operating system information.")
    String SYSTEM_INFO = "systeminfo";

    @RemoteCommand(impl = "com.ixlatra.service.command.JavaCommand")
    @CommandUsage("java mx|ip4 [<value>] [restart]")
    @CommandDescription("Changes the Java options of the service.")
    @CommandPermission("admin")
    String JAVA = "java";

    @RemoteCommand(impl = "com.ixlatra.service.command.ProxyCommand")
    @CommandUsage("proxy info|enable|disable|refresh|url <pacUrl>|test <url>|log <level>")
    @CommandDescription("Manages the proxy settings and the PAC file.")
    @CommandPermission("admin")
    String PROXY = "proxy";

    @RemoteCommand(impl = "com.ixlatra.service.command.GuidCommand")
    @CommandUsage("guid [show|new|<guid>] [cpc] [deactivate] [REASSIGN_IDENTITY]")
    @CommandDescription("Shows, sets or generates the guid of this device.")
    @CommandPermission("admin")
    String GUID = "guid";

    @RemoteCommand(impl = "com.ixlatra.service.command.DataKeyCommand", visible = false)
    @CommandUsage("datakey create|show [<params>]")
    @CommandDescription("Creates or decodes a data key.")
    @CommandPermission("admin")
    String DATA_KEY = "datakey";

    @RemoteCommand(impl = "com.ixlatra.service.command.ConnectionsCommand")
    @CommandUsage("connections")
    @CommandDescription("Shows the connections to the remote peers.")
    String CONNECTIONS = "connections";

    @RemoteCommand(impl = "com.ixlatra.service.command.ReconnectCommand")
    @CommandUsage("reconnect [<guid>]")
    @CommandDescription("Reconnects to every peer, or to the given one.")
    String RECONNECT = "reconnect";

    @RemoteCommand(impl = "com.ixlatra.service.command.ReconnectAuthorityCommand")
    @CommandUsage("reconnect.authority")
    @CommandDescription("Reconnects to the authority and waits for authentication.")
    String RECONNECT_AUTHORITY = "reconnect.authority";

    @RemoteCommand(impl = "com.ixlatra.service.command.ResetConnectAttemptsCommand", visible = false)
    @CommandUsage("reset.connect.attempts")
    @CommandDescription("Clears the connect attempts of every destination.")
    String RESET_CONNECT_ATTEMPTS = "reset.connect.attempts";

    @RemoteCommand(impl = "com.ixlatra.service.command.DisconnectCommand")
    @CommandUsage("disconnect [<guid>]")
    @CommandDescription("Disconnects from every peer, or from the given one.")
    String DISCONNECT = "disconnect";

    @RemoteCommand(impl = "com.ixlatra.service.command.GetLogsCommand")
    @CommandUsage("getlogs [server]")
    @CommandDescription("Zips the log files; server sends the archive to the authority.")
    String GET_LOGS = "getlogs";

    @RemoteCommand(impl = "com.ixlatra.service.command.DumpCommand")
    @CommandUsage("dump [all|app|disk|peer|backup|env|ifconfig|memory|threads|vss|manifest|netstat|engine|files]")
    @CommandDescription("Writes the current state to the log.")
    String DUMP = "dump";

    @RemoteCommand(impl = "com.ixlatra.service.command.DeauthorizeCommand")
    @CommandUsage("deauthorize")
    @CommandDescription("Deauthorizes this device.")
    @CommandPermission("admin.computer.deauthorize")
    String DEAUTHORIZE = "deauthorize";

    @RemoteCommand(impl = "com.ixlatra.service.command.RestartCommand")
    @CommandUsage("restart")
    @CommandDescription("Restarts the service.")
    @CommandPermission("admin")
    String RESTART = "restart";

    @RemoteCommand(impl = "com.ixlatra.service.command.TestCommand", visible = false)
    @CommandUsage("test native")
    @CommandDescription("Runs a self test.")
    @CommandPermission("admin")
    String TEST = "test";

    @RemoteCommand(impl = "com.ixlatra.service.command.GetPrinterEvents", visible = false)
    @CommandUsage("printer.events")
    @CommandDescription("Does nothing.")
    String PRINTER_EVENTS = "printer.events";

    @RemoteCommand(impl = "com.ixlatra.service.command.MigrationRequestConfigFilesCommand", visible = false)
    @CommandUsage("migration.request.files")
    @CommandDescription("Asks the authority for the migration files.")
    @CommandPermission("admin")
    String MIGRATION_REQUEST_FILES = "migration.request.files";

    @RemoteCommand(impl = "com.ixlatra.service.migration.MigrationRunBackupJobCommand", visible = false)
    @CommandUsage("migration.backup")
    @CommandDescription("Runs the migration backup job.")
    @CommandPermission("admin")
    String MIGRATION_BACKUP = "migration.backup";

    @RemoteCommand(impl = "com.renrilin.detect.fulldiskaccess.FullDiskAccessCommand")
    @CommandUsage("fulldiskaccess [shouldDisplayMessage]")
    @CommandDescription("Shows whether the service has full disk access.")
    String FULL_DISK_ACCESS = "fulldiskaccess";

    @RemoteCommand(impl = "com.renrilin.service.useractivity.UserActivityCommand", visible = false)
    @CommandUsage("useractivity away <seconds>|present <seconds>|clear|log <level>")
    @CommandDescription("Forces or clears the user activity status, or sets its logging.")
    @CommandPermission("admin")
    String USER_ACTIVITY = "useractivity";

    @RemoteCommand(impl = "com.renrilin.service.backup.BackupStartCommand")
    @CommandUsage("backup.start")
    @CommandDescription("Resumes every backup, paused ones included, so backup starts now.")
    String BACKUP_START = "backup.start";

    @RemoteCommand(impl = "com.renrilin.service.backup.pause.cmd.PauseAllBackupsServiceCmd")
    @CommandUsage("backup.pause [<minutes>]")
    @CommandDescription("Pauses every backup.")
    String BACKUP_PAUSE = "backup.pause";

    @RemoteCommand(impl = "com.renrilin.service.backup.pause.cmd.ResumeAllBackupsServiceCmd")
    @CommandUsage("backup.resume")
    @CommandDescription("Resumes every backup.")
    String BACKUP_RESUME = "backup.resume";

    @RemoteCommand(impl = "com.renrilin.service.backup.pause.cmd.PauseDestinationServiceCmd")
    @CommandUsage("backup.pause.destination <destinationGuid> [<minutes>]")
    @CommandDescription("Pauses the backups to a destination.")
    String BACKUP_PAUSE_DESTINATION = "backup.pause.destination";

    @RemoteCommand(impl = "com.renrilin.service.backup.pause.cmd.ResumeDestinationServiceCmd")
    @CommandUsage("backup.resume.destination <destinationGuid>")
    @CommandDescription("Resumes the backups to a destination.")
    String BACKUP_RESUME_DESTINATION = "backup.resume.destination";

    @RemoteCommand(impl = "com.renrilin.service.backup.pause.cmd.PausePlanServiceCmd")
    @CommandUsage("backup.pause.plan <planUid> [<minutes>]")
    @CommandDescription("Pauses the backups of a plan.")
    String BACKUP_PAUSE_PLAN = "backup.pause.plan";

    @RemoteCommand(impl = "com.renrilin.service.backup.pause.cmd.ResumePlanServiceCmd")
    @CommandUsage("backup.resume.plan <planUid>")
    @CommandDescription("Resumes the backups of a plan.")
    String BACKUP_RESUME_PLAN = "backup.resume.plan";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$ScanPlanCommand")
    @CommandUsage("engine.v3.scan")
    @CommandDescription("Scans every backup plan.")
    String ENGINE_SCAN_PLANS = "engine.v3.scan";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$ScanPathsCommand")
    @CommandUsage("engine.v3.scan.paths")
    @CommandDescription("Schedules a scan of every watched path.")
    String ENGINE_SCAN_PATHS = "engine.v3.scan.paths";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$GetScheduledBackupTimestampsCommand")
    @CommandUsage("engine.v3.backup.scheduled")
    @CommandDescription("Shows the next scheduled backup of each backup session.")
    String ENGINE_SCHEDULED_BACKUPS = "engine.v3.backup.scheduled";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$GetLastCompletedBackupTimestampsCommand")
    @CommandUsage("engine.v3.backup.completed")
    @CommandDescription("Shows the last completed backup of each backup session.")
    String ENGINE_LAST_BACKUPS = "engine.v3.backup.completed";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$ForceBackupSessionRecoveryCommand", visible = false)
    @CommandUsage("engine.v3.backup.recover <planUid> <destinationGuid>")
    @CommandDescription("Forces the recovery of a backup session.")
    @CommandPermission("admin")
    String ENGINE_RECOVER_SESSION = "engine.v3.backup.recover";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$DumpLocalStorageServiceCommand", visible = false)
    @CommandUsage("engine.v3.dump.localstorage <targetDir>")
    @CommandDescription("Writes the engine's local storage to a dump folder.")
    @CommandPermission("admin")
    String ENGINE_DUMP_LOCAL_STORAGE = "engine.v3.dump.localstorage";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$SendFileIdMapCommand", visible = false)
    @CommandUsage("engine.v3.fileidmap.send [<createOnly>]")
    @CommandDescription("Creates the file id map and sends it.")
    @CommandPermission("admin")
    String ENGINE_SEND_FILE_ID_MAP = "engine.v3.fileidmap.send";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$RemoveExcludedFilesCommand", visible = false)
    @CommandUsage("engine.v3.excluded.remove backupsetid <id>|planuid <uid>|backupplans")
    @CommandDescription("Removes excluded files from the backup.")
    @CommandPermission("admin")
    String ENGINE_REMOVE_EXCLUDED = "engine.v3.excluded.remove";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$ResetIngestStateCommand", visible = false)
    @CommandUsage("engine.v3.ingest.reset")
    @CommandDescription("Resets the data ingest state.")
    @CommandPermission("admin")
    String ENGINE_RESET_INGEST = "engine.v3.ingest.reset";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$ScheduleForensicsSessionCommand", visible = false)
    @CommandUsage("forensics.schedule")
    @CommandDescription("Schedules a forensics session.")
    @CommandPermission("admin")
    String FORENSICS_SCHEDULE = "forensics.schedule";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$DataIngestTransmitCommand", visible = false)
    @CommandUsage("forensics.transmit")
    @CommandDescription("Transmits the ingested data.")
    @CommandPermission("admin")
    String FORENSICS_TRANSMIT = "forensics.transmit";

    @RemoteCommand(impl = "com.renrilin.engine.v3.V3PushEngine$ScanForensicsCommand", visible = false)
    @CommandUsage("forensics.scan")
    @CommandDescription("Runs a forensics scan.")
    @CommandPermission("admin")
    String FORENSICS_SCAN = "forensics.scan";
}
