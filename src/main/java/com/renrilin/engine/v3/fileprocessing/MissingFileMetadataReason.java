/*
 * Reasons recorded in ProcessedFile when a file's metadata is missing.
 */
package com.renrilin.engine.v3.fileprocessing;

public enum MissingFileMetadataReason {
    UNKNOWN,
    OVERSIZED_FILE,
    PERMISSION_DENIED,
    FILE_STUB
}
