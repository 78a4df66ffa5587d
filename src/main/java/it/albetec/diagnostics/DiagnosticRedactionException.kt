/*
 * Redaction error; as an IllegalArgumentException, handlers for that type also catch it.
 */
package it.albetec.diagnostics

class DiagnosticRedactionException(message: String) : IllegalArgumentException(message)
