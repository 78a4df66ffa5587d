/*
 * Describes one file by name, media type, byte size and SHA-256, and maps it to JSON.
 */
package it.albetec.diagnostics

data class DiagnosticFileEntry(
    val name: String,
    val mediaType: String,
    val bytes: Long,
    val sha256: String
) {
    internal fun toJsonMap(): Map<String, Any?> = mapOf(
        "name" to name,
        "mediaType" to mediaType,
        "bytes" to bytes,
        "sha256" to sha256
    )
}
