package it.albetec.diagnostics

/**
 * The manifest.json of one package: its id, the package hash and the payload files in compareUtf8
 * order.
 */
data class DiagnosticManifest(
    val clientPackageId: String,
    val packageSha256: String,
    val files: List<DiagnosticFileEntry>,
) {
    /**
     * Exactly the four keys DiagnosticManifestReader.parse accepts, in this order.
     */
    internal fun toJsonMap(): Map<String, Any?> = mapOf(
        "schemaVersion" to DiagnosticContract.SCHEMA_VERSION,
        "clientPackageId" to clientPackageId,
        "packageSha256" to packageSha256,
        "files" to files.map { it.toJsonMap() },
    )
}
