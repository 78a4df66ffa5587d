package it.albetec.mvp.diagnostics;

import android.content.Context;

import it.albetec.diagnostics.AndroidDiagnosticClock;
import it.albetec.diagnostics.DiagnosticClock;
import it.albetec.diagnostics.DiagnosticEventSnapshot;
import it.albetec.diagnostics.DiagnosticEventWriter;
import it.albetec.diagnostics.DiagnosticModule;
import it.albetec.diagnostics.DiagnosticSessionManager;
import it.albetec.diagnostics.DiagnosticSeverity;
import it.albetec.diagnostics.DiagnosticTrigger;
import it.albetec.mvp.TeamSyncQueue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records ONBOARDING, SYNC and FCM operations as Team diagnostic events. A failed operation, with
 * consent given and the hub configured, becomes a package that is written, verified and uploaded
 * on a background thread. Nothing here ever throws into the operation it records.
 */
public final class TeamDiagnostics {
    /**
     * The factory adds one event to the caller's events, and the manager's configuration allows
     * 250 in a package, so an operation keeps at most 249.
     */
    private static final int MAX_OPERATION_EVENTS = 249;

    private static TeamDiagnostics instance;

    private final Context context;
    private final TeamDiagnosticConsentStore consentStore;
    private final TeamDiagnosticManager manager;
    private final boolean enabled;
    private final DiagnosticSessionManager sessions = new DiagnosticSessionManager(DiagnosticModule.TEAM);
    private final DiagnosticClock clock = new AndroidDiagnosticClock();
    private final ExecutorService uploads = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "team-diagnostics");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One instance per application context, so one per process. Packages left pending by an
     * earlier run are retried once, when the instance is made.
     */
    public static synchronized TeamDiagnostics get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TeamDiagnostics(application);
            instance.retryPendingInBackground();
        }
        return instance;
    }

    private TeamDiagnostics(Context context) {
        this.context = context;
        consentStore = new TeamDiagnosticConsentStore(context);
        String url = System.getProperty("albetec.diagnostics.url");
        String token = System.getProperty("albetec.diagnostics.token");
        enabled = url != null && !url.isEmpty() && token != null && !token.isEmpty();
        manager = new TeamDiagnosticManager(context, new TeamDiagnosticManager.RuntimeConfig(enabled, url, token), moduleVersion(context));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConsentGranted() {
        try {
            return consentStore.read() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * operation is one of the Team operations (ONBOARDING, SYNC, FCM, ...); it is the area of
     * every event recorded for it.
     */
    public Operation begin(String operation) {
        Operation op = new Operation(operation, sessions.currentOrCreate().getDiagnosticSessionId(), clock);
        record(op, "STARTED", DiagnosticSeverity.INFO, new LinkedHashMap<>(), null);
        return op;
    }

    public void complete(Operation op) {
        record(op, "COMPLETED", DiagnosticSeverity.INFO, outcome(op, "success", "NONE"), null);
    }

    public void fail(Operation op, Exception error) {
        try {
            String errorClass = TeamSyncQueue.classify(error);
            record(op, "FAILED", DiagnosticSeverity.ERROR, outcome(op, "failure", errorClass), errorClass);
            TeamDiagnosticConsentStore.Evidence consent = consentStore.read();
            if (!enabled || consent == null) { return; }
            DiagnosticEventSnapshot events = op.writer.snapshot();
            TeamDiagnosticSnapshot snapshot = new TeamDiagnosticSnapshot(
                    op.diagnosticSessionId,
                    events.getEvents(),
                    events.getDroppedEventCount(),
                    op.name,
                    "failure",
                    errorClass,
                    op.durationMs(),
                    DiagnosticTrigger.CLASSIFIED_ERROR,
                    consent);
            uploads.execute(() -> {
                try {
                    manager.createAndUpload(snapshot);
                } catch (Exception ignored) {
                    // A package that was written stays pending for the next retry.
                }
            });
        } catch (Exception ignored) {
            // Diagnostics never break the operation they record.
        }
    }

    /**
     * Receives TeamSyncQueue.Observer's events, whose names and data keys are all in the Team
     * allowlist. The error class is kept only when the package factory allows it.
     */
    public void recordSyncEvent(Operation op, String event, Map<String, Object> data, boolean hadFault, String errorClass) {
        String errorCode = hadFault && TeamDiagnosticPackageFactory.isAllowedErrorClass(errorClass) ? errorClass : null;
        record(op, event, hadFault ? DiagnosticSeverity.WARN : DiagnosticSeverity.INFO, data, errorCode);
    }

    private void record(Operation op, String event, DiagnosticSeverity severity, Map<String, Object> data, String errorCode) {
        try {
            op.writer.record(op.name, event, severity, data, null, null, null, errorCode);
        } catch (Exception ignored) {
            // An event the library refuses is left out.
        }
    }

    private void retryPendingInBackground() {
        if (!enabled || !isConsentGranted()) { return; }
        uploads.execute(() -> {
            try {
                manager.retryPending();
            } catch (Exception ignored) {
                // Pending packages wait for the next start.
            }
        });
    }

    private static Map<String, Object> outcome(Operation op, String outcome, String errorClass) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("durationMs", op.durationMs());
        data.put("outcome", outcome);
        data.put("errorClass", errorClass);
        return data;
    }

    private static String moduleVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null || versionName.isEmpty() ? "unknown" : versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /** One recorded operation: its name, its session and its own event writer. */
    public static final class Operation {
        private final String name;
        private final String diagnosticSessionId;
        private final DiagnosticClock clock;
        private final DiagnosticEventWriter writer;
        private final long startedElapsedMs;

        private Operation(String name, String diagnosticSessionId, DiagnosticClock clock) {
            this.name = name;
            this.diagnosticSessionId = diagnosticSessionId;
            this.clock = clock;
            writer = new DiagnosticEventWriter(diagnosticSessionId, clock, MAX_OPERATION_EVENTS);
            startedElapsedMs = clock.elapsedRealtimeMs();
        }

        private long durationMs() {
            return Math.max(0L, clock.elapsedRealtimeMs() - startedElapsedMs);
        }
    }
}
