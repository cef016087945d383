/*
 * Combines attempt counts and the last extraction's completion time, duration and file counts with
 * an ExtractionHistory summary.
 */
package com.renrilin.diagnostic

import java.util.Date

data class FileExtractionDiagnostics(
    val extractionTotalAttempts: Long,
    val extractionSuccessfulAttempts: Long,
    val lastExtractionCompletionTime: Date,
    val lastExtractionDurationMillis: Long,
    val lastExtractionFilesAttempted: Long,
    val lastExtractionFilesExtracted: Long,
    val extractionHistory: ExtractionHistory
)
