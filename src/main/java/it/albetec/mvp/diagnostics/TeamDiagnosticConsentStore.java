/*
 * Keeps the user's opt-in for Team diagnostics in app-private shared preferences and returns it as
 * Evidence: the policy version plus a UTC timestamp. Consent counts only when three values are all
 * present: the granted flag, a stored policy equal to POLICY_VERSION, and a positive timestamp. A
 * separate prompted-version value lets shouldPrompt stay false once the user has answered for the
 * current policy, whether they granted or revoked. grant, revoke and markPrompted write with
 * commit and throw IllegalStateException when the write fails.
 */
package it.albetec.mvp.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Stores explicit opt-in for Team diagnostic package creation. */
public final class TeamDiagnosticConsentStore {
    /**
     * Changing this value makes read() return null for every earlier grant and makes
     * shouldPrompt() true again, because both compare stored strings with it.
     */
    public static final String POLICY_VERSION = "2";
    
    private static final String PREFERENCES = "albetec_team_diagnostic_consent";
    private static final String GRANTED = "consent_granted";
    private static final String POLICY = "consent_policy_version";
    private static final String GRANTED_AT = "consent_granted_at_epoch_ms";
    /**
     * Kept apart from POLICY so that a refusal is remembered after revoke() has removed the
     * consent keys.
     */
    private static final String PROMPTED_POLICY = "consent_prompted_policy_version";

    private final SharedPreferences preferences;

    public TeamDiagnosticConsentStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null unless the flag is true, the stored policy matches POLICY_VERSION and the
     * timestamp is positive; the 0L default stands for a missing timestamp.
     */
    public Evidence read() {
        if (!preferences.getBoolean(GRANTED, false)) { return null; }
        if (!POLICY_VERSION.equals(preferences.getString(POLICY, null))) { return null; }
        long timestamp = preferences.getLong(GRANTED_AT, 0L);
        return timestamp > 0 ? evidence(timestamp) : null;
    }

    public Evidence grant() {
        long timestamp = System.currentTimeMillis();
        Evidence evidence = evidence(timestamp);
        // commit() is synchronous and reports failure, so the caller never receives Evidence for
        // consent that was not saved.
        if (!preferences.edit()
                .putBoolean(GRANTED, true)
                .putString(POLICY, POLICY_VERSION)
                .putLong(GRANTED_AT, timestamp)
                .putString(PROMPTED_POLICY, POLICY_VERSION)
                .commit()) {
            throw new IllegalStateException("Cannot persist diagnostic consent");
        }
        return evidence;
    }

    public void revoke() {
        // Clears the three consent keys but still records the prompted version, so shouldPrompt()
        // stays false after a refusal under this policy.
        if (!preferences.edit()
                .remove(GRANTED)
                .remove(POLICY)
                .remove(GRANTED_AT)
                .putString(PROMPTED_POLICY, POLICY_VERSION)
                .commit()) {
            throw new IllegalStateException("Cannot revoke diagnostic consent");
        }
    }

    /**
     * True only when no valid consent exists and the user has not yet been prompted for the
     * current POLICY_VERSION.
     */
    public boolean shouldPrompt() {
        return read() == null
                && !POLICY_VERSION.equals(preferences.getString(PROMPTED_POLICY, null));
    }

    public void markPrompted() {
        if (!preferences.edit().putString(PROMPTED_POLICY, POLICY_VERSION).commit()) {
            throw new IllegalStateException("Cannot persist diagnostic consent prompt state");
        }
    }

    /**
     * Formats as ISO-8601 UTC with milliseconds; for example, 1000 ms becomes
     * 1970-01-01T00:00:01.000Z. Zero or a negative value throws, matching read() treating 0 as
     * absent.
     */
    public static Evidence evidence(long timestampMs) {
        if (timestampMs <= 0) {
            throw new IllegalArgumentException("Consent timestamp is missing");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return new Evidence(POLICY_VERSION, format.format(new Date(timestampMs)));
    }

    public static final class Evidence {
        public final String policyVersion;
        public final String grantedAtUtc;

        /**
         * Private, so Evidence is created only through evidence(), which always supplies
         * POLICY_VERSION and a checked, formatted timestamp.
         */
        private Evidence(String policyVersion, String grantedAtUtc) {
            this.policyVersion = policyVersion;
            this.grantedAtUtc = grantedAtUtc;
        }
    }
}
