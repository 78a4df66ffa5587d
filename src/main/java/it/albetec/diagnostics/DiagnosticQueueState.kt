/*
 * Enumerates five package states, named like the queue's staging, pending, uploading, sent and
 * failed directories.
 */
package it.albetec.diagnostics

enum class DiagnosticQueueState {
    STAGING,
    PENDING,
    UPLOADING,
    SENT,
    FAILED,
}
