/*
 * Builds a MetadataLevelDB whose database opens through ClientLevelDBFactory, so it gets the
 * reopening adapter with the options fixed below.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.archive.jna.ArchiveComparator;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.leveldb.api.Options;

import java.io.File;

public class ClientMetadataLevelDB extends MetadataLevelDB {

    public ClientMetadataLevelDB(File path, boolean readOnly) {
        super(path, readOnly, new ClientLevelDBFactory(getOptions(readOnly)), new FileUtilityService());
    }

    /**
     * The block cache is off, compression is disabled, the write buffer is 128 KiB, writes are
     * unsynced, and checksums and paranoid checks are on. Keys are ordered by the archive's V2
     * virtual table comparator, which LevelDB requires to match the one the database was created
     * with.
     */
    public static Options getOptions(boolean readOnly) {
        return Options.builder()
                .blockCacheSize(0)
                .comparator(ArchiveComparator.getV2VirtualTableComparator())
                .compressionType(Options.CompressionType.NONE)
                .createIfMissing(true)
                .maxOpenFiles(64)
                .paranoidChecks(true)
                .readOnly(readOnly)
                .sync(false)
                .verifyChecksums(true)
                .writeBufferSize(128 * 1024)
                .build();
    }
}
