/*
 * Snapshot returned by status: whether checks are throttled right now, when the next is due, and
 * the last check.
 */
package com.lorbetec.service.checkupgrade

data class Status(
    val waitToCheck: Boolean,
    val nextCheck: String,
    val lastCheck: LastCheck?,
)
