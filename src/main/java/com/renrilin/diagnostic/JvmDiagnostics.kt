/*
 * Immutable snapshot of JVM runtime figures: Java version and architecture, class and thread
 * counts, heap and non-heap memory in bytes, objects pending finalization, and garbage collection
 * and JIT compile totals.
 */
package com.renrilin.diagnostic

data class JvmDiagnostics (
    val javaVersion: String,
    val javaPlatformArch: String,
    val loadedClassCount: Long,
    val peakThreadCount: Long,
    val threadCount: Long,

    val heapSizeUsedBytes: Long,
    val heapSizeMaxBytes: Long,
    val heapSizeCurrentBytes: Long,

    val nonHeapSizeUsedBytes: Long,
    val nonHeapSizeMaxBytes: Long,
    val nonHeapSizeCurrentBytes: Long,

    val objectsPendingFinalization: Long,

    val gcCount: Long,
    val gcTimeMillis: Long,
    val jitCompileTimeMillis: Long
)
