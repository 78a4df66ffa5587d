/*
 * Sends each new device token to the backend on a background thread, tracked by a diagnostics
 * operation. Each incoming message is shown as an operational notification, with default Italian
 * text when it carries no notification payload.
 */
package it.albetec.mvp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.albetec.mvp.diagnostics.TeamDiagnostics;

import java.util.Map;

public class RosterFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Uses the private "albetec_mvp" preferences file; any other name would open a
        // separate, empty file.
        RosterLocalStore store = new RosterLocalStore(
                getSharedPreferences("albetec_mvp", MODE_PRIVATE)
        );
        TeamDiagnostics diagnostics = TeamDiagnostics.get(this);
        TeamDiagnostics.Operation operation = diagnostics.begin("FCM");
        // The network call runs off the calling thread; the operation is completed on success or
        // failed with the exception, which is not rethrown.
        new Thread(() -> {
            try {
                // The stored session token goes to the client, and the stored organization code
                // and instructor id go with the device token.
                new AlbeTecApiClient(store.appSessionToken()).registerDeviceToken(
                        token,
                        "TEAM",
                        store.organizationCode(),
                        store.instructorId(),
                        "",
                        "android"
                );
                diagnostics.complete(operation);
            } catch (Exception error) {
                diagnostics.fail(operation, error);
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        RemoteMessage.Notification notificationPayload = message.getNotification();
        // Defaults apply only when the payload is absent; a payload with a null title or body
        // passes null on.
        String title = notificationPayload == null
                ? "ProntoRoster Team"
                : notificationPayload.getTitle();
        String body = notificationPayload == null
                ? "Nuovo aggiornamento convocazione"
                : notificationPayload.getBody();
        // Without a data map every extra field is empty; with one, a missing key yields null from
        // get.
        Map<String, String> data = message.getData();
        new RosterNotificationCenter(this).showOperationalNotification(
                title,
                body,
                1,
                data == null ? "" : data.get("eventCode"),
                data == null ? "" : data.get("type"),
                data == null ? "" : data.get("responseStatus")
        );
    }
}
