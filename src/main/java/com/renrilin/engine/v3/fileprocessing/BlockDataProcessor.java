package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.backup.CompressionCode;
import com.renrilin.crypto.MD5Value;
import com.renrilin.dataextraction.BlockDataTransformResult;
import com.renrilin.dataextraction.BlockDataTransformer;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Responsible for inspecting received BlockData and performing block de-duplication and data transformations
 * 
 * 
 */
class BlockDataProcessor  implements IFileProcessingDelegate
{
    private static final Logger log = LoggerFactory.getLogger(BlockDataProcessor.class, "V3E::");

    private final ILocalStorageService localStorageService;

    private final DestinationGuid destinationGuid;

    private final IFileProcessingDelegate delegate;

    private final PlanArchiveSpec planArchiveSpec;

    private final FileId fileId;

    private final Set<MD5Value> inFlightSourceBlockChecksums;

    public BlockDataProcessor(PlanArchiveSpec planArchiveSpec, FileId fileId, IFileProcessingDelegate delegate,
                              ILocalStorageService localStorageService, DestinationGuid destinationGuid, 
                              Set<MD5Value> inFlightSourceBlockChecksums) {
        this.delegate = delegate;
        this.planArchiveSpec = planArchiveSpec;
        this.fileId = fileId;
        this.localStorageService = localStorageService;
        this.destinationGuid = destinationGuid;
        this.inFlightSourceBlockChecksums = inFlightSourceBlockChecksums;
    }

    /**
     * Inspects the received BlockData. If the BlockData indicates metadata pass thru the block data and do-nothing. If
     * the BlockData indicates otherwise. A partial BlockDataTransformResult will be produced, which enables data inspection. 
     * Based on the partial BlockDataTransformResult inspection the passed in BlockData will be either "de-duplicated" or "fully-transformed" (actually compressed and optionally encrypted)      
     * 
     */
    @Override
    public synchronized DataPipeResultAccumulator.DataPipeResult handleBlockData(BlockData blockData) {
        // Metadata blocks go downstream unchanged, with no dedup lookup, no in-flight entry and no
        // transform.
        if (blockData.isMetadata()) {
            return delegate.handleBlockData(blockData);
        }

        final ByteBuffer sourceBlock = blockData.getSourceBlock();
        // Checked only after the metadata test, so an empty metadata block is still passed on.
        if (sourceBlock == null || !sourceBlock.hasRemaining()) {
            //unexpected to have valid metadata with an invalid source block
            log.warn("Received missing/empty block for fileId {}", fileId);
            return DataPipeResultAccumulator.DataPipeResult.FILE_ERROR;
        }

        //perform a partial transform on the incoming block to inspect the content
        final BlockDataTransformResult partialTransformResult = new BlockDataTransformResult.Builder().sourceBlockData(sourceBlock)
                                                                                                      .sourceLength(sourceBlock.remaining())
                                                                                                      .sourceChecksum(blockData.getSourceChecksum())
                                                                                                      .partial(true)
                                                                                                      .build();
        final BlockData transformedBlockData;
        MD5Value sourceBlockChecksum = partialTransformResult.getSourceChecksum();
        boolean requiresTransport;

        // The local block store for this destination is checked before the in-flight set, so a
        // stored block dedupes even if it was never sent in this session.
        final boolean foundInDBV = localStorageService.containsBlock(destinationGuid, sourceBlockChecksum);
        if (foundInDBV) {
            log.trace("sourceBlockChecksum={} found in DBV for destinationGuid={}, can be de-duplicated",
                      sourceBlockChecksum, destinationGuid);
            requiresTransport = false;
        } else {
            // The in-flight set is supplied from outside; synchronized here locks only this
            // processor instance, not other users of that set.
            boolean foundInFlightForBackupSession = inFlightSourceBlockChecksums.contains(sourceBlockChecksum);
            if (foundInFlightForBackupSession) {
                    //not in DBV, but "in-flight" for this backup session to the server this block/file is intended
                    log.trace("sourceBlockChecksum={} already in-flight to destinationGuid={}, can be de-duplicated",
                    sourceBlockChecksum, destinationGuid);
                    requiresTransport = false;
            } else {
                //not in DBV and not in-flight, requires transport
                log.trace("sourceBlockChecksum={} unknown, transporting to destinationGuid={} as part of this BackupSession",
                           sourceBlockChecksum, destinationGuid);
                requiresTransport = true;
                // The checksum is recorded before the transform runs, so a later identical block
                // in the same session dedupes. If the transform then fails, the entry stays.
                inFlightSourceBlockChecksums.add(partialTransformResult.getSourceChecksum());
            }
            
        }
        // A full transform runs only for blocks that must be sent; deduped blocks skip compression
        // and encryption.
        transformedBlockData = requiresTransport ? getFullyTransformedBlockData(partialTransformResult)
                                                 : getDedupedBlockData(partialTransformResult);

        return delegate.handleBlockData(transformedBlockData);
    }

    /**
     * The partial BlockDataTransformResult can be used to get the sourceBlockData and sourceBlockDataChecksum to produce
     * a BlockData representing a "deduplicated block".
     * 
     * @param partialTransformResult the partial transform result of the source block
     * @return BlockData
     */
    @VisibleForTesting
    BlockData getDedupedBlockData(BlockDataTransformResult partialTransformResult) {
        // A deduplicated block keeps its source data but has an empty transformed buffer, length
        // 0, the NULL checksum and no compression. The cipher code still comes from the plan.
        BlockData blockData = new BlockData.Builder().sourceBlock(partialTransformResult.getSourceBlockData())
                                                     .sourceChecksum(partialTransformResult.getSourceChecksum())
                                                     .sourceLength(partialTransformResult.getSourceLength())
                                                     .transformedBlock(ByteBuffer.allocate(0))
                                                     .transformedLength(0)
                                                     .transformedChecksum(new MD5Value(MD5Value.NULL))
                                                     .isMetadata(false)
                                                     .isDeduplicated(true)
                                                     .cipherCode(planArchiveSpec.getCipherCode())
                                                     .compressionCode(CompressionCode.NO_COMPRESSION)
                                                     .build();
        log.trace("Block found in DBV, create deduplicated block: {}", blockData);
        return blockData;
    }

    /**
     * The partial BlockDataTransformResult can be used to get the sourceBlockData and sourceBlockDataChecksum to produce
     * a BlockData representing a "full block".
     * 
     * @param partialTransformResult the partial transform result of the source block
     * @return BlockData
     */
    @VisibleForTesting
    BlockData getFullyTransformedBlockData(BlockDataTransformResult partialTransformResult) {
        // Compression and encryption follow the plan's archive spec; the compression code comes
        // back in the result, so it may differ from block to block.
        BlockDataTransformResult transformResult = BlockDataTransformer.transformPartialResult(partialTransformResult,
                                                                                               planArchiveSpec);
        BlockData blockData = new BlockData.Builder().sourceBlock(transformResult.getSourceBlockData())
                                                     .sourceChecksum(transformResult.getSourceChecksum())
                                                     .sourceLength(transformResult.getSourceLength())
                                                     .transformedBlock(transformResult.getTransformedBlockData())
                                                     .transformedLength(transformResult.getTransformedBlockDataLength())
                                                     .transformedChecksum(transformResult.getTransformedBlockDataChecksum())
                                                     .isMetadata(false)
                                                     .isDeduplicated(false)
                                                     .cipherCode(planArchiveSpec.getCipherCode())
                                                     .compressionCode(transformResult.getCompressionCode())
                                                     .build();
        log.trace("Block not found in DBV, create full block: {}", blockData);
        return blockData;
    }    

    /**
     * File-level data passes through with no dedup handling.
     */
    @Override
    public synchronized DataPipeResultAccumulator.DataPipeResult handleFileData(FileData fileData) {
        return delegate.handleFileData(fileData);
    }
}
