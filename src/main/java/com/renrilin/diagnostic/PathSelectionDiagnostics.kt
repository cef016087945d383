package com.renrilin.diagnostic

import java.util.Date

/** Diagnostics for the path selection and its last scan. */
data class PathSelectionDiagnostics(
    val id: Long,
    val pathSelection: List<String>,
    val isScanning: Boolean,
    val currentScanPath: String,
    val lastScanCompletionTime: Date,
    val lastScanDurationMillis: Long,
    val lastScanFileCount: Long,
    val lastScanDirectoryCount: Long,
    val lastScanSymlinkCount: Long,
    val lastScanIgnoredPathCount: Long,
    val lastScanEnqueuedPathCount: Long,
    val lastScanTotalSizeBytes: Long
)
