/*
 * Builds a diagnostic package from caller input and commits it to the queue's pending area. create
 * checks that creation is enabled and the pending quota has room, copies the input through freeze,
 * checks event order and which extra files are allowed, then renders each payload file as text in
 * a map. The UTF-8 size and SHA-256 of each text become sorted file entries and a manifest. The
 * files are written into a staging directory, read back through the verifier, and only then moved
 * to pending. Any exception after staging deletes that directory and is rethrown.
 */
package it.albetec.diagnostics

import java.io.File

class DiagnosticPackageWriter(
    private val queue: DiagnosticQueue,
    private val configuration: DiagnosticConfiguration,
    private val redactor: DiagnosticRedactor = DiagnosticRedactor(),
) {
    /**
     * Synchronized, so the quota check, staging and commit of one call on this writer cannot
     * interleave with another call on the same writer.
     */
    @Synchronized
    fun create(input: DiagnosticPackageInput): DiagnosticPackage {
        if (!configuration.enabled) {
            throw IllegalStateException("Diagnostic package creation is disabled")
        }
        require(
            queue.queuedCount() < configuration.maxPendingPackages,
        ) {
            "Diagnostic pending quota reached"
        }
        // Every later check and encoding step reads this copy returned by freeze, not the caller's
        // original input.
        val safeInput = freeze(input)
        validateEventOrder(safeInput)
        require(
            safeInput.targetState == null ||
                safeInput.metadata.module == DiagnosticModule.VISION,
        ) {
            "target-state.json is allowed only for AlbeTec Vision"
        }
        require(
            safeInput.extraJsonFiles.keys.all {
                it in DiagnosticContract.ALLOWED_PAYLOAD_FILES
            },
        ) {
            "Diagnostic package contains unsupported extra JSON file"
        }
        // Together with the allowlist check above, extra files may only add allowed names that are
        // not required files and are not target-state.json.
        require(
            safeInput.extraJsonFiles.keys.none {
                it in DiagnosticContract.REQUIRED_PAYLOAD_FILES
            },
        ) {
            "Diagnostic extra JSON files must not override required files"
        }
        require(safeInput.extraJsonFiles.keys.none { it == "target-state.json" }) {
            "target-state.json must use the dedicated targetState field"
        }
        require(
            safeInput.extraJsonFiles.isEmpty() ||
                safeInput.metadata.module == DiagnosticModule.VISION,
        ) {
            "extra diagnostic JSON files are allowed only for AlbeTec Vision"
        }
        redactor.validate(safeInput)

        // Insertion order here does not reach the manifest, because the entries are re-sorted by
        // name below.
        val files = linkedMapOf<String, String>()
        files["metadata.json"] =
            DiagnosticJson.encode(safeInput.metadata.toJsonMap()) + "\n"
        files["diagnostic.txt"] =
            redactor.diagnosticText(safeInput.diagnosticFields)
        // Writes one JSON object per line, with a newline after the last one too;
        // validateEventOrder has already ensured there is at least one event.
        files["events.jsonl"] = safeInput.events.joinToString(
            separator = "\n",
            postfix = "\n",
        ) { DiagnosticJson.encode(it.toJsonMap()) }
        files["performance.json"] =
            DiagnosticJson.encode(safeInput.performance) + "\n"
        files["module-state.json"] =
            DiagnosticJson.encode(safeInput.moduleState) + "\n"
        // Only containsDeviceMetadata and removedFields depend on the input. Sorting removedFields
        // makes the report independent of the order the caller supplied.
        files["redaction-report.json"] = DiagnosticJson.encode(
            mapOf(
                "redactionVersion" to DiagnosticContract.REDACTION_VERSION,
                "policy" to "allowlist",
                "containsPersonalData" to false,
                "containsDirectPersonalData" to false,
                "containsPseudonymousIdentifiers" to true,
                "containsDeviceMetadata" to
                    (safeInput.metadata.device != null),
                "removedFields" to safeInput.removedFields.sorted(),
                "transformedFields" to listOf(
                    mapOf(
                        "field" to "producer.installId",
                        "transformation" to
                            "PERSISTENT_PSEUDONYMOUS_INSTALL_ID_DECLARED",
                    ),
                    mapOf(
                        "field" to "clientPackageId",
                        "transformation" to "RANDOM_UUID_PER_PACKAGE",
                    ),
                ),
                "warnings" to emptyList<String>(),
            ),
        ) + "\n"
        safeInput.targetState?.let {
            files["target-state.json"] = DiagnosticJson.encode(it) + "\n"
        }
        safeInput.extraJsonFiles.forEach { (name, content) ->
            files[name] = DiagnosticJson.encode(content) + "\n"
        }

        // Limits count UTF-8 bytes, not characters. A name with no entry in MEDIA_TYPES fails
        // requireNotNull here. Entries are sorted with DiagnosticJson.compareUtf8, so the manifest
        // order and the package hash depend only on the file names.
        val payloadEntries = files.map { (name, content) ->
            val bytes = content.toByteArray(Charsets.UTF_8)
            require(bytes.size.toLong() <= configuration.maxFileBytes) {
                "$name exceeds file size limit"
            }
            DiagnosticFileEntry(
                name = name,
                mediaType = requireNotNull(DiagnosticContract.MEDIA_TYPES[name]),
                bytes = bytes.size.toLong(),
                sha256 = Sha256.hex(bytes),
            )
        }.sortedWith { left, right ->
            DiagnosticJson.compareUtf8(left.name, right.name)
        }
        // The manifest's own bytes are not counted against maxPackageBytes.
        val totalWithoutManifest = payloadEntries.sumOf { it.bytes }
        require(
            totalWithoutManifest <= configuration.maxPackageBytes,
        ) { "Package exceeds decoded size limit" }
        val packageSha = Sha256.packageHex(payloadEntries)
        val manifest = DiagnosticManifest(
            clientPackageId = safeInput.metadata.clientPackageId,
            packageSha256 = packageSha,
            files = payloadEntries,
        )

        val staging = queue.createStaging(safeInput.metadata.clientPackageId)
        try {
            payloadEntries.forEach {
                AtomicFileOps.writeUtf8Synced(
                    File(staging, it.name),
                    requireNotNull(files[it.name]),
                )
            }
            AtomicFileOps.writeUtf8Synced(
                File(staging, "manifest.json"),
                DiagnosticJson.encode(manifest.toJsonMap()) + "\n",
            )
            // Reads the written files back from disk. The package hash must match the value
            // computed in memory before anything is committed to pending.
            val verified = DiagnosticPackageVerifier.verify(staging, configuration)
            require(verified.manifest.packageSha256 == packageSha)
            val pending = queue.commitToPending(
                staging,
                safeInput.metadata.clientPackageId,
            )
            return DiagnosticPackage(
                safeInput.metadata.clientPackageId,
                packageSha,
                pending,
                DiagnosticQueueState.PENDING,
            )
        } catch (error: Exception) {
            // Any exception, including one from verification or commit, removes the staging
            // directory under queue.root before it is rethrown.
            AtomicFileOps.deleteRecursivelyWithin(queue.root, staging)
            throw error
        }
    }

    private fun freeze(input: DiagnosticPackageInput): DiagnosticPackageInput = input.copy(
        events = input.events.map { it.copy(data = DiagnosticJson.freezeMap(it.data)) },
        diagnosticFields = DiagnosticJson.freezeMap(input.diagnosticFields),
        performance = DiagnosticJson.freezeMap(input.performance),
        moduleState = DiagnosticJson.freezeMap(input.moduleState),
        targetState = input.targetState?.let(DiagnosticJson::freezeMap),
        extraJsonFiles = input.extraJsonFiles.mapValues {
            DiagnosticJson.freezeMap(it.value)
        },
        removedFields = input.removedFields.toList(),
    )

    /**
     * Events need strictly increasing sequence numbers and non-decreasing elapsedMs, and every
     * event must carry the metadata's session id. Because previousSequence starts at 0, the first
     * sequence must be at least 1. Because previousElapsed starts at -1, a first elapsedMs of 0
     * passes. For example, sequences 1, 2, 5 with elapsed 0, 0, 10 pass, but a second event with
     * sequence 2 after 2 fails.
     */
    private fun validateEventOrder(input: DiagnosticPackageInput) {
        require(input.events.isNotEmpty()) {
            "events.jsonl must contain at least one event"
        }
        // Sets an upper bound on the event count; an empty list was already rejected above.
        require(input.events.size <= configuration.maxEvents)
        var previousSequence = 0L
        var previousElapsed = -1L
        input.events.forEach { event ->
            require(
                event.diagnosticSessionId ==
                    input.metadata.diagnosticSessionId,
            )
            require(event.sequence > previousSequence) {
                "Event sequence must be strictly increasing"
            }
            require(
                event.elapsedMs >= previousElapsed,
            ) { "Event elapsedMs must not decrease" }
            previousSequence = event.sequence
            previousElapsed = event.elapsedMs
        }
    }
}
