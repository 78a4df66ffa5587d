/*
 * Immutable record of a package's client id, SHA-256 hex, directory and queue state.
 */
package it.albetec.diagnostics

import java.io.File

data class DiagnosticPackage(
    val clientPackageId: String,
    val packageSha256: String,
    val directory: File,
    val state: DiagnosticQueueState,
)
