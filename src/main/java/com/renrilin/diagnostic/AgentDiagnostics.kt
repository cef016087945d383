/*
 * Immutable snapshot of an agent's build number, process and JVM diagnostics, and preservation
 * diagnostics.
 */
package com.renrilin.diagnostic

data class AgentDiagnostics(
    val agentBuildNumber: String,
    val agentProcessDiagnostics: ProcessDiagnostics,
    val jvmDiagnostics: JvmDiagnostics,
    val preservationDiagnostics: List<PreservationDiagnostics>
)
