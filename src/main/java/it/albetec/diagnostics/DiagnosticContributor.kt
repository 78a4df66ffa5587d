/*
 * A module supplies state, performance and diagnostic field maps; target state is optional and
 * null by default.
 */
package it.albetec.diagnostics

interface DiagnosticContributor {
    val module: DiagnosticModule
    fun moduleState(): Map<String, Any?>
    fun performance(): Map<String, Any?>
    fun diagnosticFields(): Map<String, Any?>
    fun targetState(): Map<String, Any?>? = null
}
