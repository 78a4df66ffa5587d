/*
 * Holds the events a writer kept and how many it dropped.
 */
package it.albetec.diagnostics

data class DiagnosticEventSnapshot(
    val events: List<DiagnosticEvent>,
    val droppedEventCount: Long
)
