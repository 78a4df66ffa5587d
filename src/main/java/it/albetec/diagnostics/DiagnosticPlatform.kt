/*
 * Declares two diagnostic platform values, ANDROID and SERVER.
 */
package it.albetec.diagnostics

enum class DiagnosticPlatform {
    ANDROID,
    SERVER,
}
