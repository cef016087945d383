package com.lorbetec.service.checkupgrade

/**
 * The Agent-Upgrade Service response
 */
internal data class AgentUpgradeResponse (
    val data: AgentUpgradeResponseData
)
