/*
 * Carries the result of an upgrade check; fields left out default to no upgrade and a 360-minute
 * (six-hour) polling interval.
 */
package com.lorbetec.service.checkupgrade

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The data from Agent-Upgrade service about (potential) upgrade for this agent
 */
data class AgentUpgradeResponseData (
    val state: String,
    val frequencyInMinutes: Long = 6.toDuration(DurationUnit.HOURS).inWholeMinutes,
    val version: AgentUpgradeVersion? = null,
    val digest: String? = null,
    val url: String? = null,
    val error: Boolean = false,
    val reason: String? = null
) {
    /**
     * False when error is set or any of version, url or digest is null, so a response carrying
     * only state gives false.
     */
    val isUpgrade: Boolean
        get() = !error && version != null && url != null && digest != null
}
