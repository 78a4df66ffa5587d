/*
 * Four severity levels, declared in order from DEBUG to ERROR.
 */
package it.albetec.diagnostics

enum class DiagnosticSeverity {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
