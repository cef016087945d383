/*
 * Record of one upgrade check that was not a dry run: its time, the request sent and the reply or
 * synthesized error.
 */
package com.lorbetec.service.checkupgrade

data class LastCheck(
    val dateTime: String,
    val request: AgentUpgradeRequest,
    val response: AgentUpgradeResponseData,
)
