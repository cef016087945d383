/*
 * Describes one disk partition; sizeBytes is 0 when the caller omits it.
 */
package com.renrilin.diagnostic

data class DiskPartition (
    val id: String,
    val name: String,
    val type: String,
    val sizeBytes: Long = 0,
    val mountPoint: String
)
