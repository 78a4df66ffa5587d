package it.albetec.mvp;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import it.albetec.mvp.diagnostics.TeamDiagnostics;

/**
 * Static helper for Firebase readiness and push-token registration; the private constructor
 * prevents instances. Failures are swallowed: a missing Firebase never breaks the caller.
 */
final class FcmRegistrationManager {

    private FcmRegistrationManager() {
    }

    /**
     * True when a default FirebaseApp already exists or initializes from the app's google-services
     * config. Without that config initializeApp returns null, so the answer is false.
     */
    static boolean ensureFirebaseReady(Context context) {
        try {
            if (!FirebaseApp.getApps(context).isEmpty()) {
                return true;
            }
            return FirebaseApp.initializeApp(context) != null;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Does nothing unless Firebase is ready and both ids are non-blank. The token arrives on the
     * main thread; registration does network I/O, so like onNewToken it runs on its own thread and
     * is only recorded in diagnostics.
     */
    static void registerCurrentToken(Activity activity, AlbeTecApiClient apiClient, String organizationCode, String instructorId) {
        if (organizationCode == null || organizationCode.trim().isEmpty()
                || instructorId == null || instructorId.trim().isEmpty()
                || !ensureFirebaseReady(activity)) {
            return;
        }
        try {
            TeamDiagnostics diagnostics = TeamDiagnostics.get(activity);
            TeamDiagnostics.Operation operation = diagnostics.begin("FCM");
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> new Thread(() -> {
                        try {
                            apiClient.registerDeviceToken(token, "TEAM", organizationCode, instructorId, "", "android");
                            diagnostics.complete(operation);
                        } catch (Exception error) {
                            diagnostics.fail(operation, error);
                        }
                    }).start())
                    .addOnFailureListener(error -> diagnostics.fail(operation, error));
        } catch (Exception ignored) {
            // Firebase refused the token request; nothing is registered.
        }
    }
}
