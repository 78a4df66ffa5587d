/*
 * Implements the diagnostic clock on Android: timestamps are the current Date formatted as
 * ISO-8601 UTC with milliseconds, and elapsed time comes from the boot-relative SystemClock
 * counter.
 */
package it.albetec.diagnostics

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AndroidDiagnosticClock : DiagnosticClock {
    override fun timestampUtc(): String = requireNotNull(FORMATTER.get()).format(Date())

    override fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()

    private companion object {
        // SimpleDateFormat is not thread-safe, so each thread lazily gets its own formatter
        // instance.
        val FORMATTER = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US,
            ).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
        }
    }
}
