/*
 * Groups a manifest, its module and a decoded byte count.
 */
package it.albetec.diagnostics

data class DiagnosticVerification(
    val manifest: DiagnosticManifest,
    val module: DiagnosticModule,
    val decodedBytes: Long,
)
