/*
 * Checks a package directory against its manifest.json and returns the parsed manifest, module and
 * summed payload size. Manifest names are checked first, then the files on disk, then each entry's
 * media type, size and digest, then package totals, then metadata.json. Each failed check throws
 * IllegalArgumentException through require.
 */
package it.albetec.diagnostics

import java.io.File
import org.json.JSONObject

object DiagnosticPackageVerifier {
    @JvmStatic
    fun verify(
        directory: File,
        configuration: DiagnosticConfiguration,
    ): DiagnosticVerification {
        // A missing path or a plain file fails here, before anything is read.
        require(directory.isDirectory)
        val manifestFile = File(directory, "manifest.json")
        require(manifestFile.isFile) { "Missing manifest.json" }
        val manifest = DiagnosticManifestReader.parse(manifestFile.readText(Charsets.UTF_8))
        val entryNames = manifest.files.map { it.name }
        // Names must already be in compareUtf8 order; the next lines reject duplicates, missing
        // required names and names outside the allowed set.
        require(
            entryNames == entryNames.sortedWith(
                Comparator { left, right -> DiagnosticJson.compareUtf8(left, right) }
            )
        ) { "Manifest files are not canonically sorted" }
        require(entryNames.toSet().size == entryNames.size)
        require(entryNames.toSet().containsAll(DiagnosticContract.REQUIRED_PAYLOAD_FILES))
        require(entryNames.all { it in DiagnosticContract.ALLOWED_PAYLOAD_FILES })

        val actualNames = directory.listFiles()
            ?.filter { it.isFile }
            ?.map { it.name }
            ?.toSet()
            .orEmpty()
        // Only regular files count, so subdirectories are ignored; a null listing becomes an empty
        // set and fails.
        require(actualNames == entryNames.toSet() + "manifest.json") {
            "Package contains missing or unknown files"
        }

        var payloadBytes = 0L
        manifest.files.forEach { entry ->
            require(entry.mediaType == DiagnosticContract.MEDIA_TYPES[entry.name])
            val bytes = File(directory, entry.name).readBytes()
            // Length is checked before the size limit and digest, so a truncated file fails here
            // first.
            require(bytes.size.toLong() == entry.bytes)
            require(entry.bytes <= configuration.maxFileBytes)
            require(Sha256.hex(bytes) == entry.sha256)
            payloadBytes += entry.bytes
        }
        require(payloadBytes <= configuration.maxPackageBytes)
        // The package digest is computed from the manifest entries, after every file matched its
        // own entry.
        require(Sha256.packageHex(manifest.files) == manifest.packageSha256)

        val metadataDocument = JSONObject(File(directory, "metadata.json")
            .readText(Charsets.UTF_8))
        require(metadataDocument.getString("clientPackageId") == manifest.clientPackageId)
        val module = DiagnosticModule.fromId(metadataDocument.getString("module"))
        // Target state is allowed only for the VISION module.
        if ("target-state.json" in entryNames) {
            require(module == DiagnosticModule.VISION) {
                "target-state.json is allowed only for AlbeTec Vision"
            }
        }
        return DiagnosticVerification(manifest, module, payloadBytes)
    }
}
