package com.lorbetec.service.checkupgrade

/**
 * This is the request payload sent to Agent-Upgrade service with data
 * about this instance of the agent
 */
data class AgentUpgradeRequest (
    val version: AgentUpgradeVersion,
    val os: AgentUpgradeOs,
    val properties: AgentUpgradeProperties
)
