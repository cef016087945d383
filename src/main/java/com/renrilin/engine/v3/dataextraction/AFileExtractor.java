/*
 * Base for extractors that turn a native file, plus its type and metadata, into a ProcessedFile.
 * Subclasses must implement the four-argument form. The five-argument form drops the session's
 * active stats and delegates, so a subclass overrides it only when it needs those stats. A failure
 * can be reported with FileProcessorException, which carries a data pipe result instead of a
 * message.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.transport.FileType;

import java.io.File;

abstract class AFileExtractor {

	public ProcessedFile processFile(File nativeFile, FileType fileType, AMetadata metadata, boolean isExcluded, BackupSessionActiveStats activeStats)
			throws Exception {
		// The activeStats argument is ignored at this level.
		return processFile(nativeFile, fileType, metadata, isExcluded);
	}

	public abstract ProcessedFile processFile(File nativeFile, FileType fileType, AMetadata metadata, boolean isExcluded) throws Exception;

	public static class FileProcessorException extends Exception {
		private static final long serialVersionUID = -5104848694265051571L;
		/**
		 * Kept as given, with no null check, and returned by getResult.
		 */
		private final DataPipeResultAccumulator.DataPipeResult result;

		public FileProcessorException(DataPipeResultAccumulator.DataPipeResult result) {
			super();
			this.result = result;
		}

		public DataPipeResultAccumulator.DataPipeResult getResult() {
			return result;
		}
	}

}
