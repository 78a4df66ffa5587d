/*
 * Runs instructor onboarding and bootstrap sync on background threads, brackets each run with a
 * TeamDiagnostics operation, and reports results through the Host. registerInstructor and
 * claimInstructor call the API and then completeOnboarding. That step wipes local roster data,
 * stores the instructor context and app session, registers the FCM token, and fetches and applies
 * the bootstrap. UI-side resets in that sequence run on the UI thread and are waited for, so each
 * finishes before the next step starts. syncInstructorBootstrap refetches the bootstrap from the
 * stored identity and stamps the sync time when it succeeds.
 */
package it.albetec.mvp;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.concurrent.FutureTask;

import it.albetec.mvp.diagnostics.TeamDiagnostics;

final class TeamBootstrapController {
    /**
     * The onManual, onClaim, onOnboardingFailed, onBootstrapSynced, onBootstrapEmpty and
     * onBootstrapFailed callbacks are posted to the UI thread. The clear, seed and load callbacks
     * run on the UI thread while the worker waits. onBootstrapApply is called directly on the
     * worker thread.
     */
    interface Host {
        void onManualInstructorRegistered(AlbeTecApiClient.InstructorRegistrationResult result);

        void onClaimInstructorRegistered(AlbeTecApiClient.InstructorRegistrationResult result);

        void onOnboardingFailed(String title, String message);

        void onBootstrapClearLocalRosterState();

        void onBootstrapSeedPilotData();

        void onBootstrapLoadLocalState();

        void onBootstrapApply(InstructorBootstrap bootstrap);

        void onBootstrapSynced(boolean notifyUser);

        void onBootstrapEmpty();

        void onBootstrapFailed(String error);
    }

    private final Activity activity;
    private final SharedPreferences preferences;
    private final String claimResumePreferenceKey;
    private final AlbeTecApiClient apiClient;
    private final RosterLocalStore localStore;
    private final TeamDiagnostics diagnostics;
    private final Host host;

    TeamBootstrapController(
            Activity activity,
            SharedPreferences preferences,
            String claimResumePreferenceKey,
            AlbeTecApiClient apiClient,
            RosterLocalStore localStore,
            TeamDiagnostics diagnostics,
            Host host
    ) {
        this.activity = activity;
        this.preferences = preferences;
        // A null key becomes "", which the isEmpty check in completeOnboarding treats as "nothing
        // to remove".
        this.claimResumePreferenceKey = claimResumePreferenceKey == null ? "" : claimResumePreferenceKey;
        this.apiClient = apiClient;
        this.localStore = localStore;
        this.diagnostics = diagnostics;
        this.host = host;
    }

    /**
     * Reads the organization code and instructor id from the store, so it only has meaning after
     * saveInstructorContext has run.
     */
    void registerCurrentFcm() {
        FcmRegistrationManager.registerCurrentToken(activity, apiClient, localStore.organizationCode(), localStore.instructorId());
    }

    void registerInstructor(String inviteCode, String firstName, String lastName, String phone, String email, String sport, String yearGroups) {
        // The diagnostics operation starts on the calling thread before the worker starts. Any
        // exception from the API call or from any onboarding step ends it with fail and produces a
        // single onOnboardingFailed callback.
        TeamDiagnostics.Operation diagnosticOperation = diagnostics.begin("ONBOARDING");
        new Thread(() -> {
            try {
                AlbeTecApiClient.InstructorRegistrationResult result = apiClient.registerInstructor(inviteCode, firstName, lastName, phone, email, sport, yearGroups);
                // The invite code is stored with the instructor context; false keeps the
                // claim-resume preference.
                completeOnboarding(inviteCode, result, false);
                diagnostics.complete(diagnosticOperation);
                runOnUiThread(() -> host.onManualInstructorRegistered(result));
            } catch (Exception error) {
                diagnostics.fail(diagnosticOperation, error);
                runOnUiThread(() -> host.onOnboardingFailed("Errore associazione Team", safeMessage(error)));
            }
        }).start();
    }

    void claimInstructor(String claimToken) {
        TeamDiagnostics.Operation diagnosticOperation = diagnostics.begin("ONBOARDING");
        new Thread(() -> {
            try {
                AlbeTecApiClient.InstructorRegistrationResult result = apiClient.claimInstructor(claimToken);
                // A claim has no invite code, so "" is stored, and true removes the claim-resume
                // preference.
                completeOnboarding("", result, true);
                diagnostics.complete(diagnosticOperation);
                runOnUiThread(() -> host.onClaimInstructorRegistered(result));
            } catch (Exception error) {
                diagnostics.fail(diagnosticOperation, error);
                runOnUiThread(() -> host.onOnboardingFailed(
                        "QR non valido",
                        "Questo QR non puo associare ProntoRoster Team.\n\n" + safeMessage(error)
                ));
            }
        }).start();
    }

    /**
     * With notifyUser false, empty results and failures are silent, but a successful apply still
     * posts onBootstrapSynced(false).
     */
    void syncInstructorBootstrap(boolean notifyUser) {
        TeamDiagnostics.Operation diagnosticOperation = diagnostics.begin("SYNC");
        new Thread(() -> {
            try {
                InstructorBootstrap bootstrap = apiClient.fetchInstructorBootstrap(localStore.organizationCode(), localStore.instructorId(), localStore.instructorTeamName());
                // An empty team list skips onBootstrapApply but still saves the sync time, so the
                // info panel shows a time rather than "Mai verificato".
                if (bootstrap.teams.isEmpty()) {
                    localStore.saveSyncUpdatedAtNow();
                    diagnostics.complete(diagnosticOperation);
                    if (notifyUser) {
                        runOnUiThread(host::onBootstrapEmpty);
                    }
                    return;
                }
                // This runs on the worker thread, not the UI thread, so the host implementation
                // must not touch views here.
                host.onBootstrapApply(bootstrap);
                localStore.saveSyncUpdatedAtNow();
                diagnostics.complete(diagnosticOperation);
                runOnUiThread(() -> host.onBootstrapSynced(notifyUser));
            } catch (Exception error) {
                diagnostics.fail(diagnosticOperation, error);
                if (notifyUser) {
                    runOnUiThread(() -> host.onBootstrapFailed(safeMessage(error)));
                }
            }
        }).start();
    }

    private void completeOnboarding(String inviteCodeText, AlbeTecApiClient.InstructorRegistrationResult result, boolean clearClaimResume) throws Exception {
        // The store is cleared before the UI reset waits, and all of this happens before the new
        // context is saved. If a later step throws, the roster data is already gone while the new
        // context may be only partly saved.
        localStore.clearRosterData();
        runOnUiThreadAndWait(host::onBootstrapClearLocalRosterState);
        // instructorName is trimmed here, so a null name from the API would throw and fail the
        // onboarding.
        localStore.saveInstructorContext(inviteCodeText, result.organizationCode, result.organizationName, result.instructorId, result.firstName, result.lastName, result.phone, result.email, result.instructorName.trim(), result.teamName);
        localStore.saveAppSession(result.appSessionToken, result.appSessionExpiresAt);
        // The client takes the token back from the store after saving it, rather than from the
        // result directly.
        apiClient.setAppSessionToken(localStore.appSessionToken());
        if (clearClaimResume && !claimResumePreferenceKey.isEmpty()) {
            preferences.edit().remove(claimResumePreferenceKey).apply();
        }
        registerCurrentFcm();
        // Seeding and loading run after the new context and session are saved, so both see the new
        // instructor. The final fetch uses the values from the result, not values read back from
        // the store.
        runOnUiThreadAndWait(host::onBootstrapSeedPilotData);
        runOnUiThreadAndWait(host::onBootstrapLoadLocalState);
        InstructorBootstrap bootstrap = apiClient.fetchInstructorBootstrap(result.organizationCode, result.instructorId, result.teamName);
        host.onBootstrapApply(bootstrap);
    }

    private void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    /** Runs a host callback on the UI thread and waits for it, so onboarding keeps its order. */
    private void runOnUiThreadAndWait(Runnable action) throws Exception {
        // The FutureTask lets get() block until the UI thread has run the action, and it rethrows
        // any failure as an ExecutionException. It must only be called from a background thread:
        // called on the UI thread, get() would wait for a task queued behind itself.
        FutureTask<Void> task = new FutureTask<>(action, null);
        runOnUiThread(task);
        task.get();
    }

    private String safeMessage(Exception error) {
        // A null exception or a blank message becomes "Errore non specificato." so dialogs never
        // show empty text.
        String message = error == null ? "" : error.getMessage();
        return message == null || message.trim().isEmpty() ? "Errore non specificato." : message;
    }
}
