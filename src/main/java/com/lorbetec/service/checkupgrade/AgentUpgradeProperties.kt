package com.lorbetec.service.checkupgrade

/**
 * This provides Agent-Upgrade service with information about a host and how agent is being installed
 */
data class AgentUpgradeProperties (
    val hostname: String,
    val timezone: String,
    val installType: InstallType,
    val lastUpgradeFailureReason: String?
)
