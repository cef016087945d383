/*
 * One link in a chain of IFileProcessingDelegate handlers. For each block it records the block's
 * source checksum as sent in local storage's in-flight work for this session and file, and only
 * then hands the block to the next delegate. If recording fails, the chain stops with
 * APPLICATION_ERROR and the next delegate never sees the block. File data passes straight through.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Both handlers are synchronized on this instance, so a block's record-then-forward never
 * interleaves with another call on the same persister.
 */
class FileDataPersister implements IFileProcessingDelegate
{

    private static final Logger log = LoggerFactory.getLogger(FileDataPersister.class, "V3E::");

    private final ILocalStorageService localStorageService;
    private final IFileProcessingDelegate delegate;
    private final BackupSessionId backupSessionId;
    private final FileId fileId;

    public FileDataPersister(ILocalStorageService localStorageService, BackupSessionId backupSessionId, FileId fileId, IFileProcessingDelegate delegate) {
        this.localStorageService = localStorageService;
        this.delegate = delegate;
        this.backupSessionId = backupSessionId;
        this.fileId = fileId;
    }

    @Override
    public synchronized DataPipeResultAccumulator.DataPipeResult handleBlockData(BlockData blockData) {
        // Only the source checksum is recorded, keyed by backupSessionId and fileId; this must
        // happen before forwarding.
        boolean success = localStorageService.inFlightWorkAddSentBlock(backupSessionId, fileId, blockData.getSourceChecksum());
        if (!success) {
            log.debug("Unable to add block data to in flight work, backupSessionId={}, fileId={}, blockdata={}", backupSessionId, fileId, blockData);
            // The block is logged at debug level, and the failure is returned as the result rather
            // than thrown.
            return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
        }
        return delegate.handleBlockData(blockData);
    }

    @Override
    public synchronized DataPipeResultAccumulator.DataPipeResult handleFileData(FileData fileData) {
        return delegate.handleFileData(fileData);
    }
}
