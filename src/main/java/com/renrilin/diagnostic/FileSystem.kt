/*
 * Immutable record of one mounted file system: its names, label, mount point, type and options,
 * plus free, usable and total space in bytes and inode counts.
 */
package com.renrilin.diagnostic

/**
 * The size and inode fields default to 0 when the caller omits them.
 */
data class FileSystem (
        val name: String,
        val volumeName: String,
        val lvName: String,
        val label: String,
        val mountPoint: String,
        val description: String,
        val type: String,
        val options: String,
        val spaceFreeBytes: Long = 0,
        val spaceUsableBytes: Long = 0,
        val spaceTotalBytes: Long = 0,
        val inodeFreeCount: Long = 0,
        val inodeTotalCount: Long = 0
)
