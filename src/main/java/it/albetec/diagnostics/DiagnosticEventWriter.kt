/*
 * Records diagnostic events into a bounded in-memory queue under one lock, numbering them and
 * timing them from the writer's creation. Once maxEvents are held, later records are refused and
 * counted, so the earliest events survive; snapshot copies the queue and that count together.
 */
package it.albetec.diagnostics

import java.util.ArrayDeque

/** Thread-safe in-memory event writer. Oldest events are preserved; excess events are dropped explicitly. */
class DiagnosticEventWriter @JvmOverloads constructor(
    private val diagnosticSessionId: String,
    private val clock: DiagnosticClock,
    private val maxEvents: Int = DiagnosticContract.MAX_EVENTS
) {
    private val events = ArrayDeque<DiagnosticEvent>()
    private val startedElapsedMs = clock.elapsedRealtimeMs()
    private var nextSequence = 1L
    private var droppedEventCount = 0L

    init {
        require(maxEvents in 1..DiagnosticContract.MAX_EVENTS)
    }

    @JvmOverloads
    @Synchronized
    fun record(
        area: String,
        event: String,
        severity: DiagnosticSeverity = DiagnosticSeverity.INFO,
        data: Map<String, Any?> = emptyMap(),
        cameraSessionId: String? = null,
        targetSessionId: String? = null,
        requestId: String? = null,
        errorCode: String? = null
    ): DiagnosticEvent? {
        // When the queue is full the event is discarded without touching nextSequence, so the kept
        // sequences stay 1..n with no gaps.
        if (events.size >= maxEvents) {
            droppedEventCount += 1
            return null
        }
        // elapsedMs is clamped so a clock reading below the start gives 0 (start 5000, now 5250
        // gives 250). The append and increment run only after construction succeeds, so an invalid
        // event throws without using a slot or a sequence.
        return DiagnosticEvent(
            sequence = nextSequence,
            timestampUtc = clock.timestampUtc(),
            elapsedMs = (clock.elapsedRealtimeMs() - startedElapsedMs).coerceAtLeast(0),
            area = area,
            event = event,
            diagnosticSessionId = diagnosticSessionId,
            severity = severity,
            data = DiagnosticJson.freezeMap(data),
            cameraSessionId = cameraSessionId,
            targetSessionId = targetSessionId,
            requestId = requestId,
            errorCode = errorCode
        ).also { events.addLast(it); nextSequence++ }
    }

    @Synchronized
    fun snapshot(): DiagnosticEventSnapshot = DiagnosticEventSnapshot(events.toList(), droppedEventCount)
}
