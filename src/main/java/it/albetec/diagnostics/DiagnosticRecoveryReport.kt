/*
 * Counts and failure tags that recover returns after one pass over staging and uploading.
 */
package it.albetec.diagnostics

data class DiagnosticRecoveryReport(
    val committedStaging: Int,
    val restoredUploading: Int,
    val removedExpiredStaging: Int,
    val failures: List<String>,
)
