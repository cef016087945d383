/*
 * Immutable report that bundles agent and device diagnostics with a report ID, agent instance ID
 * and reason.
 */
package com.renrilin.diagnostic

data class AgentDiagnosticReport(
    val reportId: String,
    val agentInstanceId: String,
    val reason: DiagnosticReportReason,
    val agentDiagnostics: AgentDiagnostics,
    val deviceDiagnostics: DeviceDiagnostics
)
