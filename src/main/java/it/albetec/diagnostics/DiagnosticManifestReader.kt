/*
 * Parses manifest JSON text into a DiagnosticManifest and rejects anything that does not match the
 * exact expected shape. The top level and every file entry must have exactly four keys.
 * Identifiers, digests, file names and sizes are each checked before an entry is accepted. Any
 * failure throws: JSONObject errors for malformed text or missing keys, and require errors for
 * rule violations.
 */
package it.albetec.diagnostics

import org.json.JSONObject

object DiagnosticManifestReader {
    private val HEX_64 = Regex("^[0-9a-f]{64}$")

    @JvmStatic
    fun parse(text: String): DiagnosticManifest {
        val input = JSONObject(text)
        // An extra key fails here even though the top level only reads schemaVersion,
        // clientPackageId, packageSha256 and files.
        require(input.length() == 4)
        require(input.getString("schemaVersion") == DiagnosticContract.SCHEMA_VERSION)
        val clientPackageId = input.getString("clientPackageId")
        val packageSha256 = input.getString("packageSha256")
        DiagnosticValidation.requireUuidV4(clientPackageId, "manifest.clientPackageId")
        // Only lowercase hex passes, so a 64-character uppercase digest is rejected.
        require(HEX_64.matches(packageSha256))

        val filesArray = input.getJSONArray("files")
        val files = ArrayList<DiagnosticFileEntry>(filesArray.length())
        val names = HashSet<String>()
        for (index in 0 until filesArray.length()) {
            val item = filesArray.getJSONObject(index)
            // The four keys are name, bytes, sha256 and mediaType, so any additional key fails the
            // entry.
            require(item.length() == 4)
            val name = item.getString("name")
            // HashSet.add returns false for a name already seen, so a repeated name throws before
            // its other fields are checked.
            require(names.add(name)) { "Duplicate manifest file: $name" }
            require(name in DiagnosticContract.ALLOWED_PAYLOAD_FILES)
            val bytes = item.getLong("bytes")
            val sha256 = item.getString("sha256")
            // Each payload file may be at most 256 KiB.
            require(
                bytes in 0L..DiagnosticContract.MAX_FILE_BYTES
            )
            require(HEX_64.matches(sha256))
            files += DiagnosticFileEntry(
                name = name,
                mediaType = item.getString("mediaType"),
                bytes = bytes,
                sha256 = sha256
            )
        }
        return DiagnosticManifest(clientPackageId, packageSha256, files)
    }
}
