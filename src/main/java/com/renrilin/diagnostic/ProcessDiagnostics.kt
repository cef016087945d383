/*
 * Immutable value record holding one process's figures: memory sizes, uptime, thread and open-file
 * counts, bitness, priority, working directory, CPU percentages, read and written byte totals, and
 * owning user and group.
 */
package com.renrilin.diagnostic

data class ProcessDiagnostics(
    val pid: Long,
    val memResidentSizeBytes: Long,
    val uptimeMillis: Long,
    val memVirtualSizeBytes: Long,
    val threadCount: Long,
    val openFileCount: Long,
    val bitness: Int,
    val priority: Int,
    val currentWorkingDirectory: String,
    val cpuUserPercent: Float,
    val cpuSystemPercent: Float,
    val bytesRead: Long,
    val bytesWritten: Long,
    val runningUser: String,
    val runningGroup: String,
)
