/*
 * Holds diagnostic capture limits, with defaults from DiagnosticContract; construction throws if
 * any limit is out of range or strict redaction is turned off.
 */
package it.albetec.diagnostics

data class DiagnosticConfiguration @JvmOverloads constructor(
    val enabled: Boolean = false,
    val maxPackageBytes: Long = DiagnosticContract.MAX_ENVELOPE_BYTES,
    val maxFileBytes: Long = DiagnosticContract.MAX_FILE_BYTES,
    val maxEvents: Int = DiagnosticContract.MAX_EVENTS,
    val maxPendingPackages: Int = DiagnosticContract.DEFAULT_MAX_PENDING_PACKAGES,
    val strictRedaction: Boolean = true,
) {
    init {
        // Byte and event limits may be lowered but never raised above the contract maximum; zero
        // or negative values throw IllegalArgumentException.
        require(maxPackageBytes in 1..DiagnosticContract.MAX_ENVELOPE_BYTES)
        require(maxFileBytes in 1..DiagnosticContract.MAX_FILE_BYTES)
        require(maxEvents in 1..DiagnosticContract.MAX_EVENTS)
        require(maxPendingPackages > 0)
        require(strictRedaction) { "AlbeTec Diagnostic Hub MVP requires strict redaction" }
    }
}
