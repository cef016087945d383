/*
 * Holds one device's diagnostic figures as read-only values: OS, memory and swap counters as plain
 * numbers, and three CpuTime load series plus process, disk and file-system lists.
 */
package com.renrilin.diagnostic

/**
 * A data class compares every field, lists included, for equality, and copy can change single
 * figures.
 */
data class DeviceDiagnostics(
    val cpuModel: String,
    val osVersion: String,
    val osUptimeMillis: Long,
    val osProcessCount: Long,
    val osThreadCount: Long,
    val osBitness: Int,
    val memTotalBytes: Long,
    val memAvailableBytes: Long,
    val swapTotalBytes: Long,
    val swapAvailableBytes: Long,
    val cpuInterrupts: Long,
    val cpuContextSwitches: Long,
    val systemLoadSinceAgentStart: List<CpuTime>,
    val systemLoadSinceBoot: List<CpuTime>,
    val systemLoadRecent: List<CpuTime>,
    val topProcess: List<TopProcess>,
    val physicalDisks: List<PhysicalDisk>,
    val fileSystems: List<FileSystem>
)
