/*
 * Describes the device in a diagnostic package, validated at construction and turned into a
 * JSON-ready map.
 */
package it.albetec.diagnostics

data class DiagnosticDevice(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val androidApiLevel: Int,
) {
    init {
        require(manufacturer.isNotBlank())
        require(model.isNotBlank())
        require(androidVersion.isNotBlank())
        // Blank values fail first, then length caps of 80, 80 and 32 characters apply through
        // DiagnosticValidation.
        DiagnosticValidation.requireLength(manufacturer, 80, "device.manufacturer")
        DiagnosticValidation.requireLength(model, 80, "device.model")
        DiagnosticValidation.requireLength(androidVersion, 32, "device.androidVersion")
        require(androidApiLevel >= 23)
    }

    /**
     * mapOf keeps insertion order, so iteration yields the fields in this order.
     */
    internal fun toJsonMap(): Map<String, Any?> = mapOf(
        "manufacturer" to manufacturer,
        "model" to model,
        "androidVersion" to androidVersion,
        "androidApiLevel" to androidApiLevel,
    )
}
