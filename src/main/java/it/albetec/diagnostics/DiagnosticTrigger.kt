/*
 * Three triggers, each with a lowercase snake_case wireName.
 */
package it.albetec.diagnostics

enum class DiagnosticTrigger(val wireName: String) {
    MANUAL("manual"),
    SESSION_END("session_end"),
    CLASSIFIED_ERROR("classified_error"),
}
