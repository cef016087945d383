/*
 * Immutable per-process record in which only the two CPU percentages and processName must be
 * supplied; every other field defaults to zero.
 */
package com.renrilin.diagnostic

data class TopProcess(
    val pid: Long = 0,
    val cpuUserPercent: Float,
    val cpuSystemPercent: Float,
    val memPercent: Float = 0f,
    val memVirtualSizeBytes: Long = 0,
    val memResidentSizeBytes: Long = 0,
    val processName: String,
)
