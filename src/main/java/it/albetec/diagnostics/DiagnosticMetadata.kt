/*
 * Holds the metadata of one diagnostic package. The init block validates every field, so no
 * invalid instance can exist. toJsonMap turns the metadata into the map that gets serialized.
 * Optional fields left null are omitted from that map, not written as null.
 */
package it.albetec.diagnostics

data class DiagnosticMetadata @JvmOverloads constructor(
    val module: DiagnosticModule,
    val moduleVersion: String,
    val clientPackageId: String,
    val diagnosticSessionId: String,
    val createdAt: String,
    val installId: String,
    val trigger: DiagnosticTrigger = DiagnosticTrigger.MANUAL,
    val buildLabel: String? = null,
    val createdAtLocal: String? = null,
    val device: DiagnosticDevice? = null,
    val sessions: DiagnosticSessions? = null
) {
    /**
     * This block runs on every construction, including copy(), so a changed copy is checked again.
     */
    init {
        DiagnosticValidation.requireUuidV4(clientPackageId, "clientPackageId")
        DiagnosticValidation.requireLength(moduleVersion, 128, "moduleVersion")
        // buildLabel is checked only when it is present, because a null label is allowed.
        buildLabel?.let { DiagnosticValidation.requireLength(it, 128, "buildLabel", true) }
        DiagnosticValidation.requireSessionId(diagnosticSessionId)
        DiagnosticValidation.requireUtcTimestamp(createdAt, "createdAt")
        createdAtLocal?.let { DiagnosticValidation.requireOffsetTimestamp(it, "createdAtLocal") }
        DiagnosticValidation.requireInstallId(installId)
        // Android modules must carry a device and server modules must not. As a result,
        // containsDeviceMetadata is true exactly for Android producers.
        if (module.platform == DiagnosticPlatform.ANDROID) {
            requireNotNull(device)
        }
        if (module.platform == DiagnosticPlatform.SERVER) {
            require(device == null)
        }
    }

    /**
     * buildMap keeps insertion order, so the keys come out in the order they are put.
     */
    internal fun toJsonMap(): Map<String, Any> = buildMap {
        put("schemaVersion", DiagnosticContract.SCHEMA_VERSION)
        put("ecosystem", "AlbeTec")
        put("module", module.id)
        put("moduleDisplayName", module.displayName)
        put("moduleVersion", moduleVersion)
        buildLabel?.let { put("buildLabel", it) }
        put("clientPackageId", clientPackageId)
        put("diagnosticSessionId", diagnosticSessionId)
        put("createdAt", createdAt)
        createdAtLocal?.let { put("createdAtLocal", it) }
        // The trigger is written by its wireName, while the producer platform below uses the enum
        // constant name.
        put("trigger", trigger.wireName)
        put(
            "producer",
            mapOf(
                "platform" to module.platform.name,
                "installId" to installId
            )
        )
        device?.let { put("device", it.toJsonMap()) }
        // If sessions produces an empty map, the key is dropped, the same as when sessions is
        // null.
        sessions?.toJsonMap()
            ?.takeIf { it.isNotEmpty() }
            ?.let { put("sessions", it) }
        // All privacy flags are constants except containsDeviceMetadata, which follows whether a
        // device is present.
        put(
            "privacy",
            mapOf(
                "containsVideo" to false,
                "containsAudio" to false,
                "containsPersonalData" to false,
                "containsDirectPersonalData" to false,
                "containsPseudonymousIdentifiers" to true,
                "containsDeviceMetadata" to (device != null),
                "redactionVersion" to DiagnosticContract.REDACTION_VERSION
            )
        )
    }
}
