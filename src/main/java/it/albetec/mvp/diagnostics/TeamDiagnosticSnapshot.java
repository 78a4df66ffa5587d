/*
 * Holds the values gathered for one Team diagnostic package, which TeamDiagnosticPackageFactory
 * validates before use. The constructor copies the events and clamps the two counters; every other
 * field is stored as given, null included.
 */
package it.albetec.mvp.diagnostics;

import it.albetec.diagnostics.DiagnosticEvent;
import it.albetec.diagnostics.DiagnosticTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** In-memory Team diagnostic snapshot. */
public final class TeamDiagnosticSnapshot {
    public final String diagnosticSessionId;
    public final List<DiagnosticEvent> events;
    public final long droppedEventCount;
    public final String operation;
    public final String outcome;
    public final String errorClass;
    public final long durationMs;
    public final DiagnosticTrigger trigger;
    public final TeamDiagnosticConsentStore.Evidence consent;

    public TeamDiagnosticSnapshot(
            String diagnosticSessionId,
            List<DiagnosticEvent> events,
            long droppedEventCount,
            String operation,
            String outcome,
            String errorClass,
            long durationMs,
            DiagnosticTrigger trigger,
            TeamDiagnosticConsentStore.Evidence consent) {
        this.diagnosticSessionId = diagnosticSessionId;
        // Copied before wrapping, so later changes to the caller's list do not show here; a null
        // list throws.
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
        this.droppedEventCount = Math.max(0L, droppedEventCount);
        this.operation = operation;
        this.outcome = outcome;
        this.errorClass = errorClass;
        // Negative values are clamped to 0, so -5 becomes 0, as done for droppedEventCount above.
        this.durationMs = Math.max(0L, durationMs);
        this.trigger = trigger;
        this.consent = consent;
    }
}
