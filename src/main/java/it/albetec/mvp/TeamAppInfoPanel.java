/*
 * Builds a read-only status card about the app build, the stored organization and instructor, the
 * app session, sync state, Firebase readiness and diagnostics consent, followed by one action
 * button. build() reads every value from the local store, the sync queue and the diagnostics
 * object when it runs, so the card is a snapshot and has to be rebuilt to show newer values. Every
 * row goes through profileLine and text(), and every size goes through dp(), readableSp() or
 * actionHeight(), so the accessibility level passed to the constructor scales the whole card the
 * same way. A null store, queue or diagnostics object produces fallback labels instead of an
 * exception.
 */
package it.albetec.mvp;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.albetec.mvp.diagnostics.TeamDiagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TeamAppInfoPanel {
    private static final int COLOR_SURFACE = RosterColorTokens.SURFACE_PRIMARY;
    private static final int COLOR_INK = RosterColorTokens.TEXT_PRIMARY;
    private static final int COLOR_MUTED = RosterColorTokens.TEXT_SECONDARY;
    private static final int COLOR_LINE = RosterColorTokens.BORDER_SUBTLE;
    private static final int COLOR_ACTION_PRIMARY = RosterColorTokens.ACTION_PRIMARY;
    private static final int COLOR_ACTION_PRIMARY_CONTENT = RosterColorTokens.ACTION_PRIMARY_CONTENT;

    private final Context context;
    private final RosterLocalStore localStore;
    private final TeamSyncQueue teamSyncQueue;
    private final TeamDiagnostics diagnostics;
    /**
     * A level of 0 or below keeps base sizes and level 2 enlarges the most. Any other positive
     * value gets the 1.25 text scale in readableSp, but actionHeight only enlarges buttons for
     * exactly 1 or 2.
     */
    private final int accessibilityLevel;
    /**
     * Attached unchanged to the "Verifica dati ora" button; the panel never refreshes itself, so
     * whoever handles the click must build a new panel to show fresh data.
     */
    private final View.OnClickListener refreshListener;

    public TeamAppInfoPanel(Context context, RosterLocalStore localStore, TeamSyncQueue teamSyncQueue, TeamDiagnostics diagnostics, int accessibilityLevel, View.OnClickListener refreshListener) {
        this.context = context;
        this.localStore = localStore;
        this.teamSyncQueue = teamSyncQueue;
        this.diagnostics = diagnostics;
        this.accessibilityLevel = accessibilityLevel;
        this.refreshListener = refreshListener;
    }

    public View build() {
        LinearLayout panel = roundedPanel();
        panel.setPadding(dp(14), dp(12), dp(14), dp(12));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(text("Info app e test", 16, COLOR_INK, Typeface.BOLD));
        // The third argument only chooses a bold value; just the version and session rows use it.
        panel.addView(profileLine("Versione", "0.1.57-team-dialog-feedback (57)", true));
        panel.addView(profileLine("Package", "it.prontoroster.team", false));
        panel.addView(profileLine("Android", "API " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE, false));
        panel.addView(profileLine("Societa", displayOrganizationName(), false));
        panel.addView(profileLine("Istruttore", displayInstructorName(), false));
        panel.addView(profileLine("Sessione app", hasAppSession() ? "Attiva" : "Non presente", true));
        // The expiry is shown exactly as the store returns it, unformatted; with no store it
        // becomes "" and valueOrDash turns that into "-".
        panel.addView(profileLine("Scadenza sessione", localStore == null ? "" : localStore.appSessionExpiresAt(), false));
        panel.addView(profileLine("Sincronizzazione", teamSyncStatusText(), false));
        panel.addView(profileLine("Aggiornato al", syncUpdatedAtText(), false));
        // ensureFirebaseReady is called each time the panel is built, and its boolean only picks
        // the label.
        panel.addView(profileLine("Firebase", FcmRegistrationManager.ensureFirebaseReady(context) ? "Configurato" : "Non configurato", false));
        panel.addView(profileLine("Diagnostica", diagnosticsStatusText(), false));

        Button refresh = primaryButton("Verifica dati ora");
        refresh.setOnClickListener(refreshListener);
        // The button gets a fixed height from actionHeight(48) plus an 8dp top margin, e.g. 48dp
        // at level 0, 62dp at level 1 and 68dp at level 2, before the density conversion.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(actionHeight(48)));
        params.setMargins(0, dp(8), 0, 0);
        panel.addView(refresh, params);
        return panel;
    }

    /**
     * Trims both store values and joins them when both are present, e.g. " Club " and "C1" give
     * "Club (C1)". Either value alone is shown by itself, and "Da associare" is shown when both
     * are blank. trim() is called directly, so the store getters must not return null.
     */
    private String displayOrganizationName() {
        String name = localStore == null ? "" : localStore.organizationName();
        String code = localStore == null ? "" : localStore.organizationCode();
        if (!name.trim().isEmpty() && !code.trim().isEmpty()) {
            return name.trim() + " (" + code.trim() + ")";
        }
        if (!name.trim().isEmpty()) {
            return name.trim();
        }
        if (!code.trim().isEmpty()) {
            return code.trim();
        }
        return "Da associare";
    }

    private String displayInstructorName() {
        String name = localStore == null ? "" : localStore.instructorName();
        return name.trim().isEmpty() ? "Da associare" : name.trim();
    }

    /**
     * The session counts as present only when a store exists and its token string is non-empty;
     * expiry is not checked here.
     */
    private boolean hasAppSession() {
        return localStore != null && !localStore.appSessionToken().isEmpty();
    }

    /**
     * Conflicts take priority over pending work, so 2 conflicts and 5 pending give the conflict
     * message alone. With no conflicts, 0 pending gives "Tutto aggiornato" and 3 pending gives the
     * plural message. A missing queue counts as 0 for both.
     */
    private String teamSyncStatusText() {
        int pending = teamSyncQueue == null ? 0 : teamSyncQueue.pendingCount();
        int conflicts = teamSyncQueue == null ? 0 : teamSyncQueue.conflictCount();
        if (conflicts > 0) {
            return conflicts == 1
                    ? "Conflitto sync: 1 operazione richiede verifica"
                    : "Conflitto sync: " + conflicts + " operazioni richiedono verifica";
        }
        if (pending <= 0) {
            return "Tutto aggiornato";
        }
        return pending == 1
                ? "Salvataggio locale completato: 1 operazione da sincronizzare"
                : "Salvataggio locale completato: " + pending + " operazioni da sincronizzare";
    }

    private String syncUpdatedAtText() {
        // The stored value is read as epoch milliseconds for java.util.Date. Zero or negative
        // means no sync was ever recorded. The pattern has no year and uses the device's default
        // time zone.
        long value = localStore == null ? 0L : localStore.syncUpdatedAt();
        if (value <= 0L) {
            return "Mai verificato";
        }
        return new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ITALY).format(new Date(value));
    }

    private String diagnosticsStatusText() {
        // Consent is only consulted when diagnostics exist and are enabled; otherwise the row
        // reads "Non configurata".
        if (diagnostics == null || !diagnostics.isEnabled()) {
            return "Non configurata";
        }
        return diagnostics.isConsentGranted() ? "Consenso attivo" : "Consenso non attivo";
    }

    /**
     * Each row stacks a 12sp muted bold label over a 16sp value, with 10dp of top padding. The
     * value passes through valueOrDash, so blank values show "-".
     */
    private View profileLine(String label, String value, boolean valueBold) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.VERTICAL);
        line.setPadding(0, dp(10), 0, 0);
        line.addView(text(label, 12, COLOR_MUTED, Typeface.BOLD));
        line.addView(text(valueOrDash(value), 16, COLOR_INK, valueBold ? Typeface.BOLD : Typeface.NORMAL));
        return line;
    }

    /**
     * The card has 8dp rounded corners, a 1dp border and a 10dp bottom margin. The LinearLayout
     * layout params take effect when the card is added to a LinearLayout parent.
     */
    private LinearLayout roundedPanel() {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panelBackground(COLOR_SURFACE, COLOR_LINE));
        panel.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        panel.setLayoutParams(params);
        return panel;
    }

    private Button primaryButton(String value) {
        Button button = new Button(context);
        button.setText(value);
        button.setTextColor(COLOR_ACTION_PRIMARY_CONTENT);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setTextSize(readableSp(15));
        button.setMinHeight(dp(actionHeight(50)));
        // Fill and stroke share the action colour, so the 1dp border blends into the button.
        button.setBackground(panelBackground(COLOR_ACTION_PRIMARY, COLOR_ACTION_PRIMARY));
        return button;
    }

    private GradientDrawable panelBackground(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private TextView text(String value, int sp, int color, int style) {
        TextView textView = new TextView(context);
        // A null value becomes empty text rather than being passed to setText.
        textView.setText(value == null ? "" : value);
        textView.setTextSize(readableSp(sp));
        textView.setTextColor(color);
        textView.setTypeface(Typeface.DEFAULT, style);
        textView.setIncludeFontPadding(true);
        // Above level 0, lines get 2dp of extra spacing and a 1.08 multiplier so enlarged text
        // stays readable.
        if (accessibilityLevel > 0) {
            textView.setLineSpacing(dp(2), 1.08f);
        }
        return textView;
    }

    private String valueOrDash(String value) {
        // Null, blank or the placeholder "Da definire" collapse to "-"; any other value is
        // trimmed. "Da associare" from the display helpers passes through unchanged.
        return value == null || value.trim().isEmpty() || "Da definire".equals(value.trim()) ? "-" : value.trim();
    }

    /**
     * Scales by 1.35 at level 2 and by 1.25 at other positive levels, but never adds less than
     * 2sp. For example, 12sp becomes max(14, 15) = 15 at level 1 and max(14, 16) = 16 at level 2.
     */
    private int readableSp(int baseSp) {
        if (accessibilityLevel <= 0) {
            return baseSp;
        }
        float scale = accessibilityLevel == 2 ? 1.35f : 1.25f;
        return Math.max(baseSp + 2, Math.round(baseSp * scale));
    }

    /**
     * Adds a fixed amount with a floor: 48 becomes max(68, 68) = 68 at level 2 and max(62, 62) =
     * 62 at level 1. A 50dp base becomes 70 and 64 respectively.
     */
    private int actionHeight(int baseDp) {
        if (accessibilityLevel == 2) {
            return Math.max(baseDp + 20, 68);
        }
        return accessibilityLevel == 1 ? Math.max(baseDp + 14, 62) : baseDp;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds half up by adding 0.5 before truncating, e.g. 14dp at
        // density 2.75 gives 38.5 + 0.5, which is 39px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
