/*
 * Defines one diagnostic event and checks every field when it is built, so any existing instance
 * has passed validation; toJsonMap then turns it into the wire map tagged with schema version 1.
 */
package it.albetec.diagnostics

/** Diagnostic event contract with a versioned numeric wire schema. */
data class DiagnosticEvent(
    val sequence: Long,
    val timestampUtc: String,
    val elapsedMs: Long,
    val area: String,
    val event: String,
    val diagnosticSessionId: String,
    val severity: DiagnosticSeverity,
    val data: Map<String, Any?>,
    val cameraSessionId: String? = null,
    val targetSessionId: String? = null,
    val requestId: String? = null,
    val errorCode: String? = null
) {
    /**
     * A failed check throws IllegalArgumentException, so an invalid event is never created and
     * never reaches a writer's queue or the JSON output.
     */
    init {
        require(sequence >= 1L)
        require(elapsedMs >= 0L)
        DiagnosticValidation.requireUtcTimestamp(timestampUtc, "event.ts")
        DiagnosticValidation.requireSessionId(diagnosticSessionId)
        require(NAME.matches(area)) { "Invalid diagnostic area: $area" }
        require(NAME.matches(event)) { "Invalid diagnostic event: $event" }
        errorCode?.let { require(NAME.matches(it)) }
        // Counts only top-level keys of data, at most 64; nested maps or lists are not counted.
        require(data.size <= 64)
        cameraSessionId?.let { DiagnosticValidation.requireLength(it, 128, "cameraSessionId") }
        targetSessionId?.let { DiagnosticValidation.requireLength(it, 128, "targetSessionId") }
        requestId?.let { DiagnosticValidation.requireLength(it, 128, "requestId") }
    }

    internal fun toJsonMap(): Map<String, Any?> = buildMap {
        put("schemaVersion", 1)
        put("sequence", sequence)
        put("ts", timestampUtc)
        put("elapsedMs", elapsedMs)
        put("area", area)
        put("event", event)
        put("diagnosticSessionId", diagnosticSessionId)
        // Null optional ids are left out of the map entirely rather than written as null.
        cameraSessionId?.let { put("cameraSessionId", it) }
        targetSessionId?.let { put("targetSessionId", it) }
        requestId?.let { put("requestId", it) }
        errorCode?.let { put("errorCode", it) }
        put("severity", severity.name)
        put("data", data)
    }

    companion object {
        /**
         * One uppercase letter then up to 95 of A-Z, 0-9 or underscore: "CAMERA_OPEN" passes,
         * while "camera_open" and a 97-character name fail.
         */
        private val NAME = Regex("^[A-Z][A-Z0-9_]{0,95}$")
    }
}
