package com.renrilin.diagnostic

/** Diagnostics for preservation. */
data class PreservationDiagnostics(
    /** The unique identifier of PreservationDiagnostics instance. */
    val id: String,
    /** Diagnostics data for the path selection. */
    val pathSelectionDiagnostics: PathSelectionDiagnostics,
    /** Diagnostics data for the file extraction. */
    val fileExtractionDiagnostics: FileExtractionDiagnostics,
    /** The total number of syncs attempted. */
    val syncTotalAttemptsCount: Long,
    /** The number of failed syncs. */
    val syncFailedCount: Long
)
