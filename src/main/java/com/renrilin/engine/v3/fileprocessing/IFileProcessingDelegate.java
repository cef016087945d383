/*
 * Receives extraction output, whole-file data and per-block data, each answered with a
 * DataPipeResult.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;

public interface IFileProcessingDelegate {
    public DataPipeResult handleFileData(FileData fileData);
    public DataPipeResult handleBlockData(BlockData blockData);
}
