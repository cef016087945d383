package com.renrilin.engine.v3.localstorage.leveldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileprocessing.MissingFileMetadataReason;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.localstorage.SecurePathSetItem;
import com.renrilin.engine.v3.localstorage.SelectionPathItem;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.transport.FileType;
import com.lorbetec.service.AgentPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LevelDbLocalStorageTest {

    private static final BackupSessionId SESSION = new BackupSessionId(PlanUid.of(41L), DestinationGuid.of(42L));

    @TempDir
    Path dir;

    /** The engine's storage as the program builds it: one LevelDB folder behind LocalStorageService. */
    private LocalStorageService open() throws Exception {
        LocalStorageService storage = new LocalStorageService(dir.toString(), new AgentPaths(), new FileUtilityService());
        storage.startUp();
        return storage;
    }

    private static LocalFile file(FileType type, long length, long lastModified) {
        return new LocalFile.Builder().fileType(type).length(length).lastModified(lastModified).build();
    }

    private static List<String> paths(ILocalFilePathIterator iter) throws Exception {
        List<String> paths = new ArrayList<>();
        try (iter) {
            iter.seekToStart();
            while (iter.valid()) {
                paths.add(iter.getPath());
                iter.next();
            }
        }
        return paths;
    }

    @Test
    void localFileViewIsWrittenReadInPathOrderDeletedAndKeptAcrossRestart() throws Exception {
        LocalStorageService storage = open();
        try {
            storage.localFileViewPut("/data/b.txt", file(FileType.FILE, 20, 2000));
            storage.localFileViewPut("/other/x", file(FileType.FILE, 1, 1));
            storage.localFileViewPut("/data", file(FileType.DIR, 0, 1000));
            storage.localFileViewPut("/data/a.txt", file(FileType.FILE, 10, 3000));
            assertTrue(storage.localFileViewAddSessionTag("/data/a.txt", SESSION, DataSyncUid.of(7L)));

            LocalFile a = storage.localFileViewGet("/data/a.txt").get();
            assertEquals(FileType.FILE, a.getFileType());
            assertEquals(10, a.getLength());
            assertEquals(3000, a.getLastModified());
            assertTrue(a.isTagged(SESSION, DataSyncUid.of(7L)));
            assertEquals(List.of("/data", "/data/a.txt", "/data/b.txt"), paths(storage.localFileViewGetPathIterator("/data")));

            assertTrue(storage.localFileViewRemove("/data/b.txt"));
        } finally {
            storage.shutDown();
        }

        LocalStorageService reopened = open();
        try {
            assertFalse(reopened.localFileViewGet("/data/b.txt").isPresent());
            assertEquals(file(FileType.DIR, 0, 1000), reopened.localFileViewGet("/data").get());
            assertTrue(reopened.localFileViewGet("/data/a.txt").get().isTagged(SESSION, DataSyncUid.of(7L)));
            assertEquals(List.of("/data", "/data/a.txt", "/other/x"), paths(reopened.localFileViewGetPathIterator(null)));
        } finally {
            reopened.shutDown();
        }
    }

    @Test
    void fileActivityQueueKeepsPathOrderMovesNewerChangesToTheFutureAndFlipsPersistently() throws Exception {
        LocalStorageService storage = open();
        try {
            assertTrue(storage.backupSessionDataEnsureExists(SESSION));
            storage.fileActivityQueueEnqueue(new FileActivityEvent("/d/c", FileType.FILE, 300, 3), SESSION);
            storage.fileActivityQueueEnqueue(new FileActivityEvent("/d/a", FileType.FILE, 100, 1), SESSION);
            storage.fileActivityQueueEnqueue(new FileActivityEvent("/d/b", FileType.FILE, 200, 2), SESSION);
            assertEquals("/d/a", storage.fileActivityQueuePeekFirst(SESSION).get().getFilePath());

            // Handled at lastMod 100 but changed since (stored 300): kept for the next round.
            storage.fileActivityQueueRemove(SESSION, new FileActivityEvent("/d/c", FileType.FILE, 100, 3), 100);
            // Handled at its own lastMod: dropped.
            storage.fileActivityQueueRemove(SESSION, new FileActivityEvent("/d/a", FileType.FILE, 100, 1), 100);
            assertEquals(1L, storage.fileActivityQueueGetCurrentQueueSize(SESSION).get());
            assertEquals(2L, storage.fileActivityQueueGetCombinedQueueSize(SESSION).get());
            assertEquals(300, storage.fileActivityQueueFindEventInFutureQueue(SESSION, "/d/c").get().getLastMod());

            storage.fileActivityQueueRemove(SESSION, new FileActivityEvent("/d/b", FileType.FILE, 200, 2), 200);
            assertInstanceOf(BackupSessionFileActivityQueue.FinishedFilesEvent.class, storage.fileActivityQueuePeekFirst(SESSION).get());
            storage.backupSessionDataToggleQueueState(SESSION); // current empty: the queues swap
            assertEquals("/d/c", storage.fileActivityQueuePeekFirst(SESSION).get().getFilePath());
        } finally {
            storage.shutDown();
        }

        LocalStorageService reopened = open();
        try {
            // The swap was recorded in the session data, so a restart reads the same current queue.
            assertEquals("/d/c", reopened.fileActivityQueuePeekFirst(SESSION).get().getFilePath());
            assertEquals(1L, reopened.fileActivityQueueGetCombinedQueueSize(SESSION).get());
        } finally {
            reopened.shutDown();
        }
    }

    @Test
    void aSelectedDirectoryInTheSecurePathSetStaysSelectedAndADirectoryAcrossRestart() throws Exception {
        PlanUid plan = PlanUid.of(41L);
        LocalStorageService storage = open();
        try {
            SecurePathSetItem item = new SecurePathSetItem(plan);
            item.addSelectionPath("/home/u/docs", true, true, "secure-1");
            assertTrue(storage.securePathSetPut(item));
        } finally {
            storage.shutDown();
        }

        LocalStorageService reopened = open();
        try {
            SelectionPathItem docs = reopened.securePathSetGetRecord(plan).get().getAllSelectionPathItems().get(0);
            assertTrue(docs.isDirectory());
            assertTrue(docs.isSelected());
        } finally {
            reopened.shutDown();
        }
    }

    @Test
    void aStoreThatCanNoLongerBeReadIsClearedAtStartAndUsedAgain() throws Exception {
        LocalStorageService storage = open();
        storage.localFileViewPut("/lost", file(FileType.FILE, 1, 1));
        storage.shutDown();
        // CURRENT names a manifest that is gone, as after a crash in the middle of a write.
        Files.writeString(dir.resolve("CURRENT"), "MANIFEST-999999\n");

        LocalStorageService reopened = open();
        try {
            assertFalse(reopened.localFileViewGet("/lost").isPresent());
            assertTrue(reopened.localFileViewPut("/new", file(FileType.FILE, 2, 2)));
            assertTrue(reopened.localFileViewGet("/new").isPresent());
        } finally {
            reopened.shutDown();
        }
    }

    @Test
    void everyJavaEnumConstantSurvivesTheProtoNameMatching() throws Exception {
        for (FileType type : FileType.values()) {
            assertEquals(type, LocalStorageAdapter.toJavaFileType(LocalStorageAdapter.toProtoFileType(type)));
        }
        for (MissingFileMetadataReason reason : MissingFileMetadataReason.values()) {
            assertEquals(reason, LocalStorageAdapter.fromReportReason(LocalStorageAdapter.toReportReason(reason)));
        }
        for (ActiveScanState state : List.of(ActiveScanState.idle(), ActiveScanState.fsWalk(PlanUid.of(1L)),
                ActiveScanState.lfvTraverse(PlanUid.of(1L), new MD5Value(new byte[16])))) {
            assertEquals(state.getScanPhase(), LocalStorageAdapter.toActiveScanState(
                    LocalStorageAdapter.toEngineStateActiveScanRecord(state)).getScanPhase());
        }
        for (OutOfSpaceStats.OutOfSpaceReason reason : OutOfSpaceStats.OutOfSpaceReason.values()) {
            V3LocalStorage.DestinationDataRecord record = LocalStorageAdapter.toDestinationDataRecord(
                    new OutOfSpaceStats(reason), V3LocalStorage.DestinationDataRecord.getDefaultInstance());
            assertEquals(reason, LocalStorageAdapter.toOutOfSpaceStats(record).getReason());
        }
        assertNull(LocalStorageAdapter.toOutOfSpaceStats(LocalStorageAdapter.toDestinationDataRecord(
                null, V3LocalStorage.DestinationDataRecord.getDefaultInstance())));
    }

    @Test
    void legacyRecordsMarkDeletionsByLengthMinusOneOnlyWithoutTheExplicitFlag() {
        V3LocalStorage.FileActivityRecord legacy = V3LocalStorage.FileActivityRecord.newBuilder()
                .setFileType(V3LocalStorage.FileType.FILE).setLastMod(5).setLength(-1).build();
        assertTrue(LocalStorageAdapter.toFileActivityEvent("/f", legacy).isDeletedEvent());
        assertTrue(LocalStorageAdapter.toLocalFile(V3LocalStorage.LocalFileRecord.newBuilder()
                .setFileType(V3LocalStorage.FileType.FILE).setLength(-1).build()).isDeletedEvent());
        assertFalse(LocalStorageAdapter.toFileActivityEvent("/f", legacy.toBuilder().setIsDeletedEvent(false).build()).isDeletedEvent());
    }
}
