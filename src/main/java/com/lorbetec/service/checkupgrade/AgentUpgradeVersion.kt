package com.lorbetec.service.checkupgrade

/**
 * Stores version information about this and latest agent
 */
data class AgentUpgradeVersion (
    val id: Long,
    val build: Int,
    val name: String?
)
