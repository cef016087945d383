package com.renrilin.diagnostic

/**
 * Denotes CpuTime measurements.
 *
 * @property user normal processes executing in user mode
 * @property nice nice processes executing in user mode
 * @property system processes executing in kernel mode
 * @property idle twiddling thumbs
 * @property iowait waiting for I/O to complete
 * @property irq servicing interrupts
 * @property softirq servicing softirq
 * @property steal involuntary wait
 */
data class CpuTime(
    val user: Float = 0f,
    val nice: Float = 0f,
    val system: Float = 0f,
    val idle: Float = 0f,
    val iowait: Float = 0f,
    val irq: Float = 0f,
    val softirq: Float = 0f,
    val steal: Float = 0f
)
