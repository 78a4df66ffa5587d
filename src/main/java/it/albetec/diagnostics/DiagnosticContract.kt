/*
 * Constants for the diagnostic package format: schema and redaction versions, size and count caps,
 * payload file names, which files are required or allowed, and each file's media type.
 */
package it.albetec.diagnostics

object DiagnosticContract {
    const val SCHEMA_VERSION: String = "1.0"
    const val REDACTION_VERSION: String = "2"
    /**
     * 512 KiB, or 524,288 bytes; also the upper bound for DiagnosticConfiguration.maxPackageBytes.
     */
    const val MAX_ENVELOPE_BYTES: Long = 512L * 1024L
    /**
     * Decoded content is capped at the same 524,288 bytes as the envelope.
     */
    const val MAX_DECODED_BYTES: Long = MAX_ENVELOPE_BYTES
    /**
     * 256 KiB, or 262,144 bytes per file, half the envelope cap.
     */
    const val MAX_FILE_BYTES: Long = 256L * 1024L
    const val MAX_EVENTS: Int = 5000
    const val DEFAULT_MAX_PENDING_PACKAGES: Int = 100

    const val EVENTS_FILE: String = "events.jsonl"
    const val EVENT_RETENTION_FILE: String = "event-retention.json"
    const val MANIFEST_FILE: String = "manifest.json"
    const val DIAGNOSTIC_TEXT_FILE: String = "diagnostic.txt"
    const val METADATA_FILE: String = "metadata.json"
    const val PERFORMANCE_FILE: String = "performance.json"
    const val MODULE_STATE_FILE: String = "module-state.json"
    const val REDACTION_REPORT_FILE: String = "redaction-report.json"
    const val TARGET_STATE_FILE: String = "target-state.json"
    const val CAMERA_STATE_FILE: String = "camera-state.json"
    const val DETECTOR_STATE_FILE: String = "detector-state.json"
    const val TRACKING_METRICS_FILE: String = "tracking-metrics.json"
    const val SESSION_STATE_FILE: String = "session-state.json"
    const val VALIDATION_REPORT_FILE: String = "validation-report.json"

    @JvmField
    val REQUIRED_PAYLOAD_FILES: Set<String> = linkedSetOf(
        METADATA_FILE,
        DIAGNOSTIC_TEXT_FILE,
        EVENTS_FILE,
        PERFORMANCE_FILE,
        MODULE_STATE_FILE,
        REDACTION_REPORT_FILE,
    )

    @JvmField
    val ALLOWED_PAYLOAD_FILES: Set<String> = REQUIRED_PAYLOAD_FILES + setOf(
        TARGET_STATE_FILE,
        CAMERA_STATE_FILE,
        DETECTOR_STATE_FILE,
        TRACKING_METRICS_FILE,
        SESSION_STATE_FILE,
        VALIDATION_REPORT_FILE,
        EVENT_RETENTION_FILE,
    )

    @JvmField
    val MEDIA_TYPES: Map<String, String> = mapOf(
        METADATA_FILE to "application/json",
        DIAGNOSTIC_TEXT_FILE to "text/plain",
        EVENTS_FILE to "application/x-ndjson",
        PERFORMANCE_FILE to "application/json",
        MODULE_STATE_FILE to "application/json",
        REDACTION_REPORT_FILE to "application/json",
        TARGET_STATE_FILE to "application/json",
        CAMERA_STATE_FILE to "application/json",
        DETECTOR_STATE_FILE to "application/json",
        TRACKING_METRICS_FILE to "application/json",
        SESSION_STATE_FILE to "application/json",
        VALIDATION_REPORT_FILE to "application/json",
        EVENT_RETENTION_FILE to "application/json",
    )
}
