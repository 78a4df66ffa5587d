/*
 * Supplies a UTC timestamp string and a monotonic millisecond count.
 */
package it.albetec.diagnostics

interface DiagnosticClock {
    fun timestampUtc(): String
    fun elapsedRealtimeMs(): Long
}
