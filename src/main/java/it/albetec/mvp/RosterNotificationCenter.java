/*
 * Posts callout-related notifications on one channel and builds the tap intent whose extras tell
 * MainActivity which screen to open. prepare(activity) sets things up: it creates the channel on
 * Android O and later and asks for POST_NOTIFICATIONS on Android 13 and later. Every show call
 * reuses one notification id, so a new notification replaces the last one, and
 * clearCallupNotification cancels it. The PendingIntent request code varies with the event code,
 * so taps for different events keep their own extras. Posting does nothing when the permission is
 * missing or notifications are off.
 */
package it.albetec.mvp;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

public class RosterNotificationCenter {
    private static final String CHANNEL_CALLOUTS = "albetec_callups";
    /**
     * Fixed id for every posted notification, and also the base that notificationRequestCode adds
     * to.
     */
    private static final int NOTIFICATION_CALLOUTS = 4101;
    private static final int REQUEST_POST_NOTIFICATIONS = 2301;

    private final Context context;

    public RosterNotificationCenter(Context context) {
        // Keeps the application context, so the instance does not hold an Activity beyond its
        // lifetime.
        this.context = context.getApplicationContext();
    }

    public void prepare(Activity activity) {
        createChannels();
        requestPermissionIfNeeded(activity);
    }

    public void showCallupNotification(String title, String message, int badgeCount) {
        showCallupNotification(title, message, badgeCount, "");
    }

    /**
     * Type is fixed to "CALLOUT_RESPONSE" with an empty status, so a tap on this form opens the
     * callout itself.
     */
    public void showCallupNotification(String title, String message, int badgeCount, String eventCode) {
        showOperationalNotification(title, message, badgeCount, eventCode, "CALLOUT_RESPONSE", "");
    }

    public void showOperationalNotification(
            String title,
            String message,
            int badgeCount,
            String eventCode,
            String type,
            String responseStatus
    ) {
        if (!canPostNotifications()) {
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null or blank type falls back to "CALLOUT_RESPONSE". The status is upper-cased with
        // Locale.ROOT, so isFinalCallupStatus matches regardless of input case or device locale.
        String safeType = type == null || type.trim().isEmpty()
                ? "CALLOUT_RESPONSE"
                : type.trim();
        String safeResponseStatus = responseStatus == null ? "" : responseStatus.trim().toUpperCase(Locale.ROOT);
        intent.putExtra("type", safeType);
        intent.putExtra("responseStatus", safeResponseStatus);
        // Schedule changes and final responses open the calendar; other callout updates open the callout itself
        if ("TRAINING_SCHEDULE_UPDATED".equals(safeType)) {
            intent.putExtra("it.albetec.team.OPEN_TRAININGS", true);
        } else if ("EVENT_SCHEDULE_UPDATED".equals(safeType) || "CALLOUT_CANCELLED".equals(safeType) || isFinalCallupStatus(safeResponseStatus)) {
            intent.putExtra("it.albetec.team.OPEN_CALENDAR", true);
        } else {
            intent.putExtra("it.albetec.team.OPEN_CALLOUT", true);
        }
        intent.putExtra("it.albetec.team.CALLOUT_EVENT_CODE", eventCode == null ? "" : eventCode);
        // FLAG_UPDATE_CURRENT replaces the extras of a live PendingIntent with the same request
        // code; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationRequestCode(eventCode),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The badge number is clamped to at least 1, and setOnlyAlertOnce keeps replacement
        // notifications from sounding again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLOUTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setNumber(Math.max(1, badgeCount));

        NotificationManagerCompat.from(context).notify(NOTIFICATION_CALLOUTS, builder.build());
    }

    private boolean isFinalCallupStatus(String status) {
        return "PRESENTE".equals(status)
                || "CONFERMATA".equals(status)
                || "RIFIUTATA".equals(status)
                || "ASSENTE".equals(status);
    }

    /**
     * The result lies in 4101..5100. Example: a hash of -2345 gives -2345 % 1000 = -345, abs 345,
     * request code 4446. Event codes whose hashes share the same remainder share a request code,
     * so the later one's extras replace the earlier.
     */
    private int notificationRequestCode(String eventCode) {
        String safeCode = eventCode == null ? "" : eventCode;
        return NOTIFICATION_CALLOUTS + Math.abs(safeCode.hashCode() % 1000);
    }

    public void clearCallupNotification() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_CALLOUTS);
    }

    /**
     * Channels exist only from API 26; calling createNotificationChannel again for an existing id
     * does not create a duplicate.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_CALLOUTS,
                "Convocazioni e risposte",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Avvisi per convocazioni inviate e nuove risposte");
        channel.setShowBadge(true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The runtime permission exists only from API 33. The prompt appears only when it is not
     * already granted, and the result goes to the Activity under REQUEST_POST_NOTIFICATIONS.
     */
    private void requestPermissionIfNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
    }

    /**
     * On API 33 and later, the runtime permission is checked first; on every version, the user's
     * app-level notification switch is also honored.
     */
    private boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
