package com.lorbetec.service.checkupgrade

/**
 * This provides Agent-Upgrade Service with information about agent's OS
 */
data class AgentUpgradeOs (
    val name: String,
    val version: String,
    val architecture: String,
    val distributionName: String?,
    val distributionVersion: String?
)
