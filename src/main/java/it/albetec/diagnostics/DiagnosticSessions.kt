/*
 * Carries optional camera and target session ids, each passed to
 * DiagnosticValidation.requireLength with a limit of 128 at construction. toJsonMap leaves out
 * null ids, so an empty instance yields an empty map.
 */
package it.albetec.diagnostics

data class DiagnosticSessions @JvmOverloads constructor(
    val cameraSessionId: String? = null,
    val targetSessionId: String? = null,
) {
    init {
        cameraSessionId?.let { DiagnosticValidation.requireLength(it, 128, "cameraSessionId") }
        targetSessionId?.let { DiagnosticValidation.requireLength(it, 128, "targetSessionId") }
    }

    internal fun toJsonMap(): Map<String, Any> = buildMap {
        cameraSessionId?.let { put("cameraSessionId", it) }
        targetSessionId?.let { put("targetSessionId", it) }
    }
}
