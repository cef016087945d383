/*
 * Lists the three reasons a diagnostic report can be produced.
 */
package com.renrilin.diagnostic

enum class DiagnosticReportReason {
    AGENT_START,
    REQUESTED,
    PERIODIC
}
