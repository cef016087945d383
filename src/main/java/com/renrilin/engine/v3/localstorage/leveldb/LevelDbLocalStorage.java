/*
 * Keeps one LevelDB-backed metadata database per path and exposes a fixed set of virtual tables
 * that all share that one database handle. getLevelDbFilePath prepares the on-disk directory,
 * moving legacy data first, and returns the path string that getInstance uses as its cache key.
 * open() opens the database, repairing it or deleting and recreating it when it is corrupt, then
 * adjusts file permissions. dump() writes every table to CSV files. The package-private
 * constructor wraps an existing database and leaves the path null, which makes open() skip the
 * permission step.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.Archive42File;
import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.FileChainFile;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.engine.v3.localstorage.ILocalStorage;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;

public class LevelDbLocalStorage implements ILocalStorage {
	private static final Logger log = LoggerFactory.getLogger(LevelDbLocalStorage.class);
	private static final String levelDbFileName = "ldb";
	/**
	 * Directory name under the cache directory where V3 data lived before it moved to the V3
	 * metadata directory; only getLevelDbFilePath reads it.
	 */
	private static final String v3EnginePreMigrationAppDirName = "v3e";
	private final MetadataLevelDB db;
	private final Path filePath;
	private final LocalFileViewVirtualTable localFileViewFile;
	private final InFlightWorkVirtualTable inFlightWorkFile;
	private final BackupSessionDataVirtualTable backupSessionDataFile;
	private final PlanDataVirtualTable planDataFile;
	private final DestinationDataVirtualTable destinationDataFile;
	private final V3EngineStateVirtualTable engineStateFile;
	private final DestinationBlockViewVirtualTable destinationBlockViewFile;
	private final FileChainFile<FileChainBackupSessionId> fileChainFile;
	private final SecurePathSetVirtualTable securePathSetDataFile;
	private final ScanTodoQueueVirtualTable scanTodoQueueFile;
	protected AgentFileUtilityService fileUtilityService = new AgentFileUtilityService();
	private final FilePermissionService filePermissionService = new FilePermissionService(fileUtilityService, new SystemPropertiesService());

	/**
	 * Keys are the raw path strings, so two different spellings of one directory would get
	 * separate instances with separate database handles.
	 */
	@GuardedBy("instances")
	private static final Map<String, LevelDbLocalStorage> instances = new TreeMap<>();

	/**
	 * computeIfAbsent under the lock runs the constructor at most once per path string. The
	 * returned instance is not opened; callers still need open().
	 */
	public static LevelDbLocalStorage getInstance(String filePath) {
		synchronized (instances) {
			return instances.computeIfAbsent(filePath, LevelDbLocalStorage::new);
		}
	}

	/**
	 * Only builds the table objects around the database and does not open it. The table set here
	 * must match the other constructor, including the byte arguments passed to the block view and
	 * file chain tables.
	 */
	private LevelDbLocalStorage(String filePath) {
		this.filePath = Objects.requireNonNull(Path.of(filePath));
		db = new ClientMetadataLevelDB(fileUtilityService.newFile(filePath), false);
		localFileViewFile = new LocalFileViewVirtualTable(db);
		inFlightWorkFile = new InFlightWorkVirtualTable(db);
		backupSessionDataFile = new BackupSessionDataVirtualTable(db);
		planDataFile = new PlanDataVirtualTable(db);
		destinationDataFile = new DestinationDataVirtualTable(db);
		engineStateFile = new V3EngineStateVirtualTable(db);
		destinationBlockViewFile = new DestinationBlockViewVirtualTable(db, (byte) 16);
		fileChainFile = new FileChainFile<>(db, (byte) 17, new FileChainBackupSessionId.FileChainBackupSessionIdFactory());
		securePathSetDataFile = new SecurePathSetVirtualTable(db);
		scanTodoQueueFile = new ScanTodoQueueVirtualTable(db);
	}

	/**
	 * Wraps a database supplied by the caller. filePath stays null, so open() never lists or
	 * adjusts permissions for this instance.
	 */
	LevelDbLocalStorage(MetadataLevelDB db) {
		filePath = null;
		this.db = db;
		localFileViewFile = new LocalFileViewVirtualTable(this.db);
		inFlightWorkFile = new InFlightWorkVirtualTable(this.db);
		backupSessionDataFile = new BackupSessionDataVirtualTable(this.db);
		planDataFile = new PlanDataVirtualTable(this.db);
		destinationDataFile = new DestinationDataVirtualTable(this.db);
		engineStateFile = new V3EngineStateVirtualTable(this.db);
		destinationBlockViewFile = new DestinationBlockViewVirtualTable(this.db, (byte) 16);
		fileChainFile = new FileChainFile<>(this.db, (byte) 17, new FileChainBackupSessionId.FileChainBackupSessionIdFactory());
		securePathSetDataFile = new SecurePathSetVirtualTable(this.db);
		scanTodoQueueFile = new ScanTodoQueueVirtualTable(this.db);
	}

	/**
	 * If the V3 metadata directory is missing and cacheDir/v3e exists, the old directory is moved
	 * into place. A failed move is only logged: the directories below are then created empty and
	 * the old data is left where it was. The result is the absolute path of the ldb directory
	 * inside the V3 metadata directory.
	 */
	public static String getLevelDbFilePath(AgentPaths agentPaths, FileUtilityService fileUtilityService) {
		Path v3AppDir = agentPaths.getV3MetadataDirectory();
		// Move data from the legacy cache location if the new directory does not exist yet
		if (!fileUtilityService.exists(v3AppDir)) {
			Path oldV3AppDir = agentPaths.getCacheDirectory().resolve(v3EnginePreMigrationAppDirName);
			if (fileUtilityService.exists(oldV3AppDir)) {
				try {
					fileUtilityService.move(oldV3AppDir, v3AppDir);
				} catch (IOException e) {
					log.warnWithDebugStack(
							"Failed to copy V3 engine data from legacy location, oldPath={}, newPath={}",
							e, oldV3AppDir.toAbsolutePath(), v3AppDir.toAbsolutePath());
				}
			}
		}
		// Creates the metadata directory, then the V3 metadata directory, then ldb inside it. This
		// runs whether or not the move happened.
		agentPaths.ensureDirectory(agentPaths.getMetadataDirectory());
		agentPaths.ensureDirectory(agentPaths.getV3MetadataDirectory());
		Path ldb = v3AppDir.resolve(levelDbFileName);
		agentPaths.ensureDirectory(ldb);
		log.info("Using {} for local storage", ldb.toAbsolutePath());
		return ldb.toFile().getAbsolutePath();
	}

	/**
	 * Returns at once if the database is already open, so calling it again is harmless. Only
	 * CorruptionException triggers recovery; other IOExceptions from open propagate to the caller.
	 */
	@Override
	public void open() throws IOException {
		// This is where we figure out whether we need to repair the db
		if (db.isOpen()) {
			return;
		}
		try {
			db.open();
		} catch (CorruptionException e) {
			log.warn("Unable to open file because of corruption. Attempting repair. path={}", db.getPath().getAbsolutePath());
			try {
				// Repair then reopen. If either step still reports corruption, the fallback below
				// runs.
				db.repair();
				db.open();
			} catch (CorruptionException e2) {
				log.error("Unable to repair DB file, clearing the storage and starting over. State may have been lost. ", e2);
				// Deleting and reopening gives an empty store, so every table's contents are lost.
				// Any exception from this second attempt propagates.
				db.delete();
				db.open();
			}
		}

		// Make sure all files under the db directory are set with the correct permissions
		if (filePath != null) {
			try (Stream<Path> children = fileUtilityService.list(filePath)) {
				children.forEach(filePermissionService::adjustPermissions);
			} catch (IOException e) {
				log.warnWithDebugStack("Failed to set permissions on children of " + filePath, e);
			}
			filePermissionService.logPermissions(filePath);
		}
	}

	@Override
	public void close() {
		// Closes the one database that every table of this instance shares. The instance stays in
		// the instances map, so getInstance returns this closed object until open() is called
		// again.
		db.close();
	}

	public LocalFileViewVirtualTable getLocalFileViewFile() {
		return localFileViewFile;
	}

	public InFlightWorkVirtualTable getInFlightWorkFile() {
		return inFlightWorkFile;
	}

	public BackupSessionDataVirtualTable getBackupSessionDataFile() {
		return backupSessionDataFile;
	}

	public PlanDataVirtualTable getPlanDataFile() {
		return planDataFile;
	}

	public DestinationDataVirtualTable getDestinationDataFile() {
		return destinationDataFile;
	}

	public V3EngineStateVirtualTable getEngineStateFile() {
		return engineStateFile;
	}

	public DestinationBlockViewVirtualTable getDestinationBlockView() {
		return destinationBlockViewFile;
	}

	public FileChainFile<FileChainBackupSessionId> getFileChainFile() {
		return fileChainFile;
	}

	public SecurePathSetVirtualTable getSecurePathSet() {
		return securePathSetDataFile;
	}
	
	public ScanTodoQueueVirtualTable getScanTodoQueueFile() {
		return scanTodoQueueFile;
	}

	/**
	 * Package-private access to the shared store, for code in this package that bypasses the typed
	 * tables.
	 */
	IKeyValueStore getMetadataDB() {
		return db;
	}

	boolean isOpen() {
		return db.isOpen();
	}

	@Override
	public void dump(File dumpDir, Archive42File.DumpLevel dumpLevel) throws IOException {
		dumpToFile(localFileViewFile, fileUtilityService.newFile(dumpDir, "lfv.csv"));
		dumpToFile(inFlightWorkFile, fileUtilityService.newFile(dumpDir, "ifw.csv"));
		dumpToFile(backupSessionDataFile, fileUtilityService.newFile(dumpDir, "bsd.csv"));
		dumpToFile(planDataFile, fileUtilityService.newFile(dumpDir, "pd.csv"));
		dumpToFile(destinationDataFile, fileUtilityService.newFile(dumpDir, "dd.csv"));
		dumpToFile(engineStateFile, fileUtilityService.newFile(dumpDir, "es.csv"));
		dumpToFile(destinationBlockViewFile, fileUtilityService.newFile(dumpDir, "dbv.csv"));

		// The file-chain sessions come from the keys of the backup session data table. For
		// example, destination guid D and plan uid P produce fcf-D-P.csv. seekToFirst positions
		// the iterator before the first valid() check, and try-with-resources closes it.
		try (BackupSessionDataVirtualTable.BSDIterator backupSessionDataIterator = backupSessionDataFile.iterator()) {
			backupSessionDataIterator.seekToFirst();
			while (backupSessionDataIterator.valid()) {
				BackupSessionId backupSessionId = backupSessionDataIterator.key();
				File outputFile = fileUtilityService.newFile(dumpDir, "fcf-" + backupSessionId.getDestinationGuid() + "-" + backupSessionId.getPlanUid() + ".csv");
				try (OutputStream out = new BufferedOutputStream(fileUtilityService.newFileOutputStream(outputFile))) {
					fileChainFile.dump(FileChainBackupSessionId.of(backupSessionId), out);
				}
				backupSessionDataIterator.next();
			}
		}

		dumpToFile(securePathSetDataFile, fileUtilityService.newFile(dumpDir, "sps.csv"));
		dumpToFile(scanTodoQueueFile, fileUtilityService.newFile(dumpDir, "scan_todo.csv"));
	}

	/**
	 * Buffers the output, and the try-with-resources closes the stream even when the table's dump
	 * throws.
	 */
	private void dumpToFile(VirtualDBTable dumpable, File outputFile) throws IOException {
		try (OutputStream out = new BufferedOutputStream(fileUtilityService.newFileOutputStream(outputFile))) {
			dumpable.dump(out);
		}
	}
}
