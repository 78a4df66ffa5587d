/*
 * Pairs a diagnostic session id with its UTC creation timestamp text.
 */
package it.albetec.diagnostics

data class DiagnosticSession(
    val diagnosticSessionId: String,
    val createdAtUtc: String,
)
