/*
 * Reads one input file in blocks and feeds each block to a file-wide SHA-256/MD5 checksum and,
 * when enabled, to a Rabin block builder. Reading runs on a background AsyncFileBlocker using the
 * context's executor, while this thread drains its queue. For each block it updates progress stats
 * and checks the control, and it throttles once per loop. The result pairs the checksums with the
 * count of bytes consumed, and a blocker error surfaces as an IOException after the loop.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.input.IInputFile;
import com.renrilin.backup.util.RabinBlockHandler;
import com.renrilin.backup.util.RabinBlockHandlerException;
import com.renrilin.backup.util.RabinFileBlockBuilder;
import com.renrilin.dataextraction.DataChecksumHandle;
import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.datasession.FileProcessingStats;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.util.MD5DigestPool;
import com.renrilin.util.MessageDigestSHA256Pool;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

public class BlockExtractor {
	private static final Logger log = LoggerFactory.getLogger(BlockExtractor.class, "V3E::");

	private final RabinFileBlockBuilder rabin;
	private final ExecutorService fileBlockingExecutorService;
	private final Control control;
	private final boolean shouldExtractBlockData;
	private final IThrottlerInstance throttler;
	private final PlanArchiveSpec planArchiveSpec;
	private final FileUtilityService fileUtilityService;

	/**
	 * Pulls every collaborator from the extraction context and delegates to the package-level
	 * constructor.
	 */
	public BlockExtractor(DataExtractor.DataExtractorRabinBlockHandler handler, DataExtractionContext dataExtractionContext) {
		this(handler, dataExtractionContext.getControl(), dataExtractionContext.getThrottlerInstance(), dataExtractionContext.getPlanArchiveSpec(),
				dataExtractionContext.getFileBlockingExecutorService(), dataExtractionContext.getFileUtilityService(), dataExtractionContext.shouldExtractBlockData());
	}

	BlockExtractor(final RabinBlockHandler handler, final Control control, final IThrottlerInstance throttler,
			final PlanArchiveSpec planArchiveSpec, final ExecutorService fileBlockingExecutorService, FileUtilityService fileUtilityService, boolean shouldExtractBlockData) {
		this.control = control;
		this.throttler = throttler;
		this.planArchiveSpec = planArchiveSpec;
		this.fileBlockingExecutorService = fileBlockingExecutorService;
		this.fileUtilityService = fileUtilityService;
		this.shouldExtractBlockData = shouldExtractBlockData;
		this.rabin = new RabinFileBlockBuilder(handler, 1);
	}

	/**
	 * The inputFile must be non-null, or checkNotNull throws before any digest is taken;
	 * activeStats may be null. Both pooled digests are released by try-with-resources on every
	 * exit, including exceptions.
	 */
	BlockExtractorResult extract(IInputFile inputFile, BackupSessionActiveStats activeStats) throws RabinBlockHandlerException, IOException {
		log.trace("extracting {}", Preconditions.checkNotNull(inputFile));
		long numBytesExtracted = 0;
		try (MD5DigestPool.DigestWrapper md5 = MD5DigestPool.getDigest();
			 MessageDigestSHA256Pool.MessageDigestSHA256Wrapper digest = MessageDigestSHA256Pool.getDigest()) {
			final DataChecksumHandle fileChecksumHandle = DataChecksummer.newDataChecksumHandle(digest.getMessageDigestSHA256(), md5);

			// Blocks are the Rabin builder's minimum block size, and at most 5 wait in the queue,
			// so data read ahead of this thread stays bounded. Leaving the try closes the blocker,
			// which drains its queue and closes the file stream.
			try (AsyncFileBlocker fileBlocker = new AsyncFileBlocker(inputFile, RabinFileBlockBuilder.MIN_BLOCK_SIZE,
					5, fileBlockingExecutorService)) {
				fileBlocker.start();
				// isComplete also turns true on error or close, so the loop ends on failure as
				// well as at end of file.
				while (!fileBlocker.isComplete()) {
					Optional<AsyncFileBlocker.FileBlock> optBlock = fileBlocker.getNextBlock();
					// An empty result means the end marker was reached, the wait timed out, or the
					// thread was interrupted; the loop condition then sees completion.
					if (optBlock.isPresent()) {
						AsyncFileBlocker.FileBlock block = optBlock.get();
						log.trace("Pushing {} bytes", block.getByteCount());
						// Progress is optional: if either the session stats or its current
						// sending-file stats is null, no progress is recorded.
						if (activeStats != null) {
							FileProcessingStats stats = activeStats.getSendingFileTodoStats();
							if (stats != null) {
								stats.incrementNumSourceBytesCompleted(block.getByteCount());
								log.trace("updating sending todo file: {}: {} of {} bytes", stats.getSourcePath(), stats.getNumSourceBytesCompleted(), stats.getSourceLength());
							}
						}
						// Runs before the block's bytes are consumed, so a stop request takes
						// effect between blocks.
						control.check();

						// for client-side checksums
						fileChecksumHandle.push(block.getBytes(), block.getByteCount());

						if (shouldExtractBlockData) {
							log.trace("Processing file block to determine content-defined (Rabin) boundary");
							rabin.push(block.getBytes(), block.getByteCount());
						}

						// Counted whether or not Rabin chunking ran, so the total equals the bytes
						// read. For example, blocks of 4, 4 and 2 units give 10.
						numBytesExtracted += block.getByteCount();
					}
					// Runs on every pass, including passes that yield no block.
					throttler.throttle(false);
				}
				// Checked after the loop because the blocker records errors rather than throwing
				// them; the stored cause is kept in the IOException.
				if (fileBlocker.isError()) {
					throw new IOException("Error blocking file.", fileBlocker.getError());
				}
			}
			// Runs even when block data extraction is off and after the blocker is closed, so
			// every pushed byte has been seen first.
			rabin.end(); // end means one of the blocks could be less than min_block_size, but that is ok.

			log.debug("Completed block extraction of file {}, numBytesExtracted={}", inputFile, numBytesExtracted);
			// The digest is taken only after all bytes have been pushed.
			DataChecksumResult dataChecksumResult = fileChecksumHandle.digest(planArchiveSpec);
			return new BlockExtractorResult(dataChecksumResult, numBytesExtracted);
		}
	}
}
