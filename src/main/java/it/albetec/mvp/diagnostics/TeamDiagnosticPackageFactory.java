/*
 * Checks a TeamDiagnosticSnapshot against fixed allowlists and appends one DIAGNOSTIC event. It
 * then assembles metadata, error data, statistics and a module snapshot and passes them to a
 * DiagnosticPackageWriter, which writes into the shared queue. Validation rejects an unknown
 * operation, outcome or error class, an outcome that disagrees with the error class, an event
 * count outside 1 to 250, and any event whose area, name or data keys fall outside the lists. The
 * public constructor uses the Android clock and Build values; the package-private one accepts both
 * as parameters.
 */
package it.albetec.mvp.diagnostics;

import android.os.Build;

import it.albetec.diagnostics.AndroidDiagnosticClock;
import it.albetec.diagnostics.DiagnosticClock;
import it.albetec.diagnostics.DiagnosticConfiguration;
import it.albetec.diagnostics.DiagnosticDevice;
import it.albetec.diagnostics.DiagnosticEvent;
import it.albetec.diagnostics.DiagnosticMetadata;
import it.albetec.diagnostics.DiagnosticModule;
import it.albetec.diagnostics.DiagnosticPackage;
import it.albetec.diagnostics.DiagnosticPackageInput;
import it.albetec.diagnostics.DiagnosticPackageWriter;
import it.albetec.diagnostics.DiagnosticQueue;
import it.albetec.diagnostics.DiagnosticRedactor;
import it.albetec.diagnostics.DiagnosticSeverity;
import it.albetec.diagnostics.DiagnosticTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Builds Team diagnostic packages from a validated in-memory snapshot. */
public final class TeamDiagnosticPackageFactory {
    /**
     * Every event's area must equal the snapshot's operation, so this set also limits event areas.
     */
    private static final Set<String> OPERATIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ONBOARDING",
            "SYNC",
            "EVENT_UPSERT",
            "CALLUP",
            "FCM")));
    private static final Set<String> OUTCOMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "success",
            "failure")));
    private static final Set<String> ERROR_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "NONE",
            "NETWORK_TIMEOUT",
            "NETWORK_IO",
            "PARSE_ERROR",
            "SECURITY_ERROR",
            "HTTP_4XX",
            "HTTP_5XX",
            "HTTP_OTHER",
            "TECHNICAL_ERROR")));
    private static final Set<String> EVENT_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "STARTED",
            "COMPLETED",
            "FAILED",
            "QUEUE_DRAIN_STARTED",
            "QUEUE_DRAIN_SKIPPED",
            "SYNC_OPERATION_DEFERRED",
            "SYNC_ATTEMPT_STARTED",
            "SYNC_OPERATION_ACKED",
            "SYNC_RETRY_SCHEDULED",
            "SYNC_OPERATION_CONFLICT",
            "QUEUE_DRAIN_COMPLETED")));
    /**
     * Checked with containsAll on each event's data keys, so an event with empty data passes.
     */
    private static final Set<String> EVENT_DATA_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "durationMs",
            "outcome",
            "errorClass",
            "queueDepth",
            "attemptNumber",
            "operationAgeMs",
            "retryDelayMs",
            "ackType",
            "httpStatus",
            "operationKind",
            "ackedCount",
            "conflictCount",
            "processedCount",
            "retryCount")));

    private final DiagnosticQueue queue;
    private final DiagnosticConfiguration configuration;
    private final DiagnosticClock clock;
    private final DiagnosticDevice device;

    public TeamDiagnosticPackageFactory(DiagnosticQueue queue, DiagnosticConfiguration configuration) {
        this(queue, configuration, new AndroidDiagnosticClock(), runtimeDevice());
    }

    TeamDiagnosticPackageFactory(
            DiagnosticQueue queue,
            DiagnosticConfiguration configuration,
            DiagnosticClock clock,
            DiagnosticDevice device) {
        this.queue = queue;
        this.configuration = configuration;
        this.clock = clock;
        this.device = device;
    }

    public DiagnosticPackage create(
            TeamDiagnosticSnapshot snapshot,
            String moduleVersion,
            String installId) {
        validateSnapshot(snapshot);
        // A fresh random UUID becomes the clientPackageId, separate from the persistent install
        // id.
        String packageId = UUID.randomUUID().toString();
        String createdAt = clock.timestampUtc();
        List<DiagnosticEvent> events = new ArrayList<>(snapshot.events);
        // Continues from the last input event only, for example sequence 41 at 9000 ms gives 42 at
        // 9001 ms. validateSnapshot rejects empty lists, so the empty branches do not occur
        // through create().
        long nextSequence = events.isEmpty() ? 1L : events.get(events.size() - 1).getSequence() + 1L;
        long nextElapsed = events.isEmpty() ? 0L : events.get(events.size() - 1).getElapsedMs() + 1L;
        Map<String, Object> snapshotData = new LinkedHashMap<>();
        // Counts input events only: with 3 events this records 3, while errorData and statistics,
        // filled after the append, record 4.
        snapshotData.put("eventCount", events.size());
        snapshotData.put("operation", snapshot.operation);
        snapshotData.put("outcome", snapshot.outcome);
        // A CLASSIFIED_ERROR trigger yields ERROR_SNAPSHOT_CREATED; every other trigger yields
        // SESSION_SNAPSHOT_CREATED.
        events.add(new DiagnosticEvent(
                nextSequence,
                createdAt,
                nextElapsed,
                "DIAGNOSTIC",
                snapshot.trigger == DiagnosticTrigger.CLASSIFIED_ERROR
                        ? "ERROR_SNAPSHOT_CREATED"
                        : "SESSION_SNAPSHOT_CREATED",
                snapshot.diagnosticSessionId,
                DiagnosticSeverity.INFO,
                snapshotData,
                null,
                null,
                null,
                null));

        DiagnosticMetadata metadata = new DiagnosticMetadata(
                DiagnosticModule.TEAM,
                moduleVersion,
                packageId,
                snapshot.diagnosticSessionId,
                createdAt,
                installId,
                snapshot.trigger,
                "team-product-sync-offline",
                null,
                device,
                null);
        Map<String, Object> errorData = new LinkedHashMap<>();
        errorData.put("droppedEventCount", snapshot.droppedEventCount);
        errorData.put("durationMs", snapshot.durationMs);
        errorData.put("errorClass", snapshot.errorClass);
        errorData.put("eventCount", events.size());
        errorData.put("operation", snapshot.operation);
        errorData.put("outcome", snapshot.outcome);
        Map<String, Object> statistics = new LinkedHashMap<>();
        statistics.put("durationMs", snapshot.durationMs);
        statistics.put("eventCount", events.size());
        Map<String, Object> moduleSnapshot = new LinkedHashMap<>();
        // Hard-coded true; snapshot.consent is dereferenced on the next line, so a null consent
        // throws NullPointerException here.
        moduleSnapshot.put("consentGranted", true);
        moduleSnapshot.put("consentGrantedAtUtc", snapshot.consent.grantedAtUtc);
        moduleSnapshot.put("consentPolicyVersion", snapshot.consent.policyVersion);
        moduleSnapshot.put("networkState", "unknown");
        moduleSnapshot.put("operation", snapshot.operation);
        moduleSnapshot.put("outcome", snapshot.outcome);
        moduleSnapshot.put("trigger", snapshot.trigger.getWireName());
        DiagnosticPackageInput input = new DiagnosticPackageInput(
                metadata,
                events,
                errorData,
                statistics,
                moduleSnapshot,
                null,
                Collections.emptyMap(),
                Arrays.asList("authorization", "body", "codes", "domainIds", "fcmToken", "names", "notificationPayload", "request", "response", "urls"));
        // Each call builds a new writer and redactor around the shared queue and configuration.
        return new DiagnosticPackageWriter(queue, configuration, new DiagnosticRedactor()).create(input);
    }

    /**
     * Null or blank values become "unknown"; others are trimmed and cut to max characters, so a
     * 100-character model name keeps its first 80.
     */
    private static String safe(String value, int max) {
        String result = value == null ? "unknown" : value.trim();
        if (result.isEmpty()) { result = "unknown"; }
        return result.substring(0, Math.min(result.length(), max));
    }

    private static DiagnosticDevice runtimeDevice() {
        return new DiagnosticDevice(
                safe(Build.MANUFACTURER, 80),
                safe(Build.MODEL, 80),
                safe(Build.VERSION.RELEASE, 32),
                Build.VERSION.SDK_INT);
    }

    /**
     * Checks run in order: the sets first, then agreement between outcome and error class, then
     * the event count, then each event. The first failure throws IllegalArgumentException.
     */
    private static void validateSnapshot(TeamDiagnosticSnapshot snapshot) {
        if (!OPERATIONS.contains(snapshot.operation)) {
            throw new IllegalArgumentException("Unsupported operation");
        }
        if (!OUTCOMES.contains(snapshot.outcome)) {
            throw new IllegalArgumentException("Unsupported outcome");
        }
        if (!ERROR_CLASSES.contains(snapshot.errorClass)) {
            throw new IllegalArgumentException("Unsupported error class");
        }
        // Outcome "success" requires error class NONE and the reverse, so "failure" with NONE and
        // "success" with HTTP_5XX are both rejected.
        boolean successfulOutcome = "success".equals(snapshot.outcome);
        boolean successfulClass = "NONE".equals(snapshot.errorClass);
        if (successfulOutcome != successfulClass) {
            throw new IllegalArgumentException("Outcome and error class disagree");
        }
        if (snapshot.events.isEmpty() || snapshot.events.size() > 250) {
            throw new IllegalArgumentException("Invalid event count");
        }
        for (DiagnosticEvent event : snapshot.events) {
            if (!snapshot.operation.equals(event.getArea())
                    || !EVENT_NAMES.contains(event.getEvent())) {
                throw new IllegalArgumentException("Event is outside Team allowlist");
            }
            if (!EVENT_DATA_KEYS.containsAll(event.getData().keySet())) {
                throw new IllegalArgumentException("Event data is outside Team allowlist");
            }
        }
    }

    /**
     * Lets other code in this package test a value against the same error-class set.
     */
    static boolean isAllowedErrorClass(String errorClass) {
        return ERROR_CLASSES.contains(errorClass);
    }
}
