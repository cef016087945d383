package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.scan.IFileWalker;
import com.renrilin.scan.ScanInterruptedException;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state; the same walk logic is shared by scan work items.
 */
public class ScanWorkCommon {

	/**
	 * Queues every path first, then walks once. A throw while queuing also stops the walk. Counts
	 * are still read from the visitor, so INTERRUPTED or ERROR results carry partial counts.
	 */
	ScanResult walkMultiplePaths(
			final Set<PathV3> scanPaths,
			final ScanResult.Builder scanResultBuilder,
			final Stopwatch sw,
			final IFileWalker fileWalker,
			final FileScanningVisitor scanVisitor,
			final FileUtilityService fileUtilityService,
			final Logger log)
	{
		try {
			for (PathV3 path : scanPaths) {
				File file = fileUtilityService.newFile(path.getSafePath());

				// Before scanning a directory, we try to verify that the path is *really* a directory and
				// will attempt to correct it if the path does not match what is detected to be a directory.
				String correctedPath = fileUtilityService.getNormalizedPath(file, path.isDirectory());
				file = fileUtilityService.newFile(correctedPath);

				fileWalker.addPath(file.toPath());
			}
			fileWalker.walkFileTree(scanVisitor);
		} catch (ScanInterruptedException sie) {
			log.info("Scan stopped due to interruption. currentPath={}", sie.getCurrentPath());
			scanResultBuilder.stopReason(ScanResult.StopReason.INTERRUPTED);
		} catch (Throwable t) {
			log.warn("Failed to walk file tree", t);
			scanResultBuilder.stopReason(ScanResult.StopReason.ERROR);
		}
		scanResultBuilder.numFilesScanned(scanVisitor.getNumFilesScanned());
		scanResultBuilder.numDirsWalked(scanVisitor.getNumDirsWalked());
		scanResultBuilder.numBytesScanned(scanVisitor.getNumBytesScanned());
		// Duration in milliseconds since the caller started the stopwatch.
		scanResultBuilder.duration(sw.elapsed(TimeUnit.MILLISECONDS));

		return scanResultBuilder.build();
	}

}
