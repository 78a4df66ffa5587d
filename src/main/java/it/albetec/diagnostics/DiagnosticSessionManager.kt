/*
 * Holds a single current diagnostic session: it is created lazily, replaced by rotate and dropped
 * by clear. All three public methods synchronize on the manager, so concurrent callers of
 * currentOrCreate get the same session.
 */
package it.albetec.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class DiagnosticSessionManager(private val module: DiagnosticModule) {

    @Volatile
    private var current: DiagnosticSession? = null

    @Synchronized
    fun currentOrCreate(): DiagnosticSession {
        current?.let { return it }
        val session = create()
        current = session
        return session
    }

    @Synchronized
    fun rotate(): DiagnosticSession {
        val session = create()
        current = session
        return session
    }

    @Synchronized
    fun clear() {
        current = null
    }

    private fun create(): DiagnosticSession {
        val instant = Date()
        // The id reads prefix-yyyyMMdd-HHmmss-suffix, where the suffix is the first 8 characters
        // of a random UUID, and both fields format the same instant.
        val stamp = formatter("yyyyMMdd-HHmmss").format(instant)
        val suffix = UUID.randomUUID().toString().substring(0, 8)
        return DiagnosticSession(
            diagnosticSessionId = "${module.sessionPrefix}-$stamp-$suffix",
            createdAtUtc = formatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(instant),
        )
    }

    /**
     * A fresh formatter is built per call because SimpleDateFormat is not thread-safe; it uses UTC
     * with strict parsing.
     */
    private fun formatter(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
}
