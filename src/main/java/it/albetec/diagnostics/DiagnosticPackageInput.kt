package it.albetec.diagnostics

/**
 * Carries metadata, events and field maps together as one value; target state defaults to null,
 * and extra JSON files and removed-field names default to empty.
 */
data class DiagnosticPackageInput(
    val metadata: DiagnosticMetadata,
    val events: List<DiagnosticEvent>,
    val diagnosticFields: Map<String, Any?>,
    val performance: Map<String, Any?>,
    val moduleState: Map<String, Any?>,
    val targetState: Map<String, Any?>? = null,
    val extraJsonFiles: Map<String, Map<String, Any?>> = emptyMap(),
    val removedFields: List<String> = emptyList(),
)
