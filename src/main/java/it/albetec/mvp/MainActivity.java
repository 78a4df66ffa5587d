package it.albetec.mvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.albetec.mvp.diagnostics.TeamDiagnosticConsentStore;
import it.albetec.mvp.diagnostics.TeamDiagnostics;
import it.albetec.ui.RosterAdaptiveNavigation;
import it.albetec.ui.RosterColors;
import it.albetec.ui.RosterDesignTokens;
import it.albetec.ui.RosterInlineMessage;
import it.albetec.ui.RosterNavigationDestination;
import it.albetec.ui.RosterUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher activity: the association form until an instructor is known, then the screens that
 * TeamNavigationController selects, inside the adaptive navigation. Every view is built in code.
 */
public class MainActivity extends Activity implements TeamBootstrapController.Host {
    static final String PREFERENCES = "albetec_mvp";
    static final String CLAIM_RESUME_KEY = "onboarding.claim.resume";

    SharedPreferences preferences;
    RosterLocalStore localStore;
    TeamSyncQueue syncQueue;
    TeamDiagnostics diagnostics;
    TeamDiagnosticConsentStore consentStore;
    AlbeTecApiClient apiClient;
    TeamBootstrapController bootstrapController;
    final TeamNavigationController navigation = new TeamNavigationController();
    final TeamNotificationRouter notificationRouter = new TeamNotificationRouter();
    RosterNotificationCenter notificationCenter;

    /** Replaced as a whole by onBootstrapApply, which runs on a worker thread. */
    List<Team> teams = new ArrayList<>();
    final List<Slot> slots = new ArrayList<>();
    final List<Training> trainings = new ArrayList<>();
    final List<Player> players = new ArrayList<>();
    final Map<String, Map<Integer, Boolean>> callupsBySlot = new LinkedHashMap<>();
    String selectedSlot = "";
    boolean calendarExpanded = true;
    boolean trainingsExpanded = true;

    EditText inviteCodeInput;
    EditText firstNameInput;
    EditText lastNameInput;
    EditText phoneInput;
    EditText emailInput;
    Spinner sportInput;
    EditText birthYearInput;
    private LinearLayout bannerHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        localStore = new RosterLocalStore(preferences);
        syncQueue = new TeamSyncQueue(preferences);
        diagnostics = TeamDiagnostics.get(this);
        consentStore = new TeamDiagnosticConsentStore(this);
        apiClient = new AlbeTecApiClient(localStore.appSessionToken());
        bootstrapController = new TeamBootstrapController(this, preferences, CLAIM_RESUME_KEY, apiClient, localStore, diagnostics, this);
        notificationCenter = new RosterNotificationCenter(this);
        notificationCenter.prepare(this);
        TeamSyncWorker.enqueue(this);

        if (!localStore.hasInstructorContext()) {
            navigation.showOnboarding();
            render();
            // A scanned token that was never claimed successfully is tried again.
            String claimToken = preferences.getString(CLAIM_RESUME_KEY, "");
            if (!claimToken.isEmpty()) {
                bootstrapController.claimInstructor(claimToken);
            }
            return;
        }
        onBootstrapSeedPilotData();
        onBootstrapLoadLocalState();
        routeIntent(getIntent());
        render();
        bootstrapController.syncInstructorBootstrap(false);
        if (consentStore.shouldPrompt()) {
            new AlertDialog.Builder(this)
                    .setTitle("Diagnostica")
                    .setMessage("Vuoi consentire la creazione e l'invio di pacchetti diagnostici per aiutarci a risolvere i problemi?")
                    .setPositiveButton("Accetta", (dialog, which) -> {
                        consentStore.grant();
                        render();
                    })
                    .setNegativeButton("Rifiuta", (dialog, which) -> consentStore.markPrompted())
                    .show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (localStore.hasInstructorContext()) {
            routeIntent(intent);
            render();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<TeamSyncQueue.CallupReceipt> receipts = syncQueue.pendingCallupReceipts();
        for (TeamSyncQueue.CallupReceipt receipt : receipts) {
            JSONObject event = receipt.payload.optJSONObject("event");
            JSONArray recipients = receipt.payload.optJSONArray("recipients");
            notificationCenter.showCallupNotification(
                    "Convocazione inviata",
                    (event == null ? "" : event.optString("label")) + ": " + (recipients == null ? 0 : recipients.length()) + " convocati",
                    receipts.size(),
                    event == null ? "" : event.optString("code")
            );
            syncQueue.acknowledgeCallupReceipt(receipt.receiptId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        localStore.saveState(selectedSlot, calendarExpanded, trainingsExpanded, slots, players, callupsBySlot);
    }

    @Override
    public void onBackPressed() {
        String target = navigation.backTarget(localStore.hasInstructorContext());
        if (target.isEmpty()) {
            finish();
            return;
        }
        navigation.show(target);
        render();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String claimToken = result.getContents() == null ? "" : result.getContents().trim();
        if (claimToken.isEmpty()) {
            return;
        }
        // Kept until a claim succeeds; TeamBootstrapController removes it then.
        preferences.edit().putString(CLAIM_RESUME_KEY, claimToken).apply();
        bootstrapController.claimInstructor(claimToken);
    }

    @Override
    public void onManualInstructorRegistered(AlbeTecApiClient.InstructorRegistrationResult result) {
        navigation.show(TeamNavigationController.HOME);
        render();
    }

    @Override
    public void onClaimInstructorRegistered(AlbeTecApiClient.InstructorRegistrationResult result) {
        navigation.show(TeamNavigationController.HOME);
        render();
    }

    @Override
    public void onOnboardingFailed(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onBootstrapClearLocalRosterState() {
        teams = new ArrayList<>();
        slots.clear();
        trainings.clear();
        players.clear();
        callupsBySlot.clear();
        selectedSlot = "";
    }

    @Override
    public void onBootstrapSeedPilotData() {
        PilotDataSeeder.seed(teams, slots, trainings, players, callupsBySlot, localStore);
    }

    @Override
    public void onBootstrapLoadLocalState() {
        localStore.loadCustomTeams(teams);
        localStore.loadCustomSlots(slots);
        LocalUiState state = localStore.loadState(
                slots.isEmpty() ? "" : slots.get(0).code, true, true, slots, players, callupsBySlot);
        selectedSlot = state.selectedSlot;
        calendarExpanded = state.calendarExpanded;
        trainingsExpanded = state.trainingsExpanded;
    }

    @Override
    public void onBootstrapApply(InstructorBootstrap bootstrap) {
        List<Team> next = new ArrayList<>(bootstrap.teams);
        for (int index = 0; index < next.size(); index++) {
            localStore.saveCustomTeam(next.get(index), index + 1);
        }
        teams = next;
    }

    @Override
    public void onBootstrapSynced(boolean notifyUser) {
        render();
        if (notifyUser) {
            showBanner("Dati aggiornati dal server.", RosterInlineMessage.SUCCESS);
        }
    }

    @Override
    public void onBootstrapEmpty() {
        showBanner("Nessuna squadra assegnata a questo istruttore.", RosterInlineMessage.WARNING);
    }

    @Override
    public void onBootstrapFailed(String error) {
        showBanner("Verifica dati non riuscita. " + error, RosterInlineMessage.ERROR);
    }

    /** Shows the screen that a notification's extras name; an event code also selects the event. */
    private void routeIntent(Intent intent) {
        TeamNotificationRouter.TeamNotificationTarget target = notificationRouter.route(
                intent.getBooleanExtra("it.albetec.team.OPEN_CALLOUT", false),
                intent.getBooleanExtra("it.albetec.team.OPEN_CALENDAR", false),
                intent.getBooleanExtra("it.albetec.team.OPEN_TRAININGS", false),
                intent.getStringExtra("type"),
                intent.getStringExtra("responseStatus"),
                intent.getStringExtra("it.albetec.team.CALLOUT_EVENT_CODE")
        );
        if (!target.hasTarget()) {
            return;
        }
        if (!target.eventCode.isEmpty()) {
            selectedSlot = target.eventCode;
        }
        navigation.show(target.screen);
    }

    /** 0 at the default font scale, 1 above it, 2 from 1.3. */
    int accessibilityLevel() {
        float fontScale = getResources().getConfiguration().fontScale;
        return fontScale >= 1.3F ? 2 : fontScale > 1F ? 1 : 0;
    }

    void render() {
        boolean readable = accessibilityLevel() > 0;
        String screen = navigation.activeScreen();
        if (TeamNavigationController.CALLOUTS.equals(screen)) {
            notificationCenter.clearCallupNotification();
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(RosterColors.BACKGROUND_PRIMARY);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = RosterUi.dp(this, TeamAdaptiveLayout.horizontalPaddingDp(this, readable));
        content.setPadding(padding, RosterUi.dp(this, 16), padding, RosterUi.dp(this, 16));
        scroll.addView(content, TeamAdaptiveLayout.scrollContentParams(this, readable));
        content.addView(RosterUi.text(this, screenTitle(screen), RosterUi.readableSp(RosterDesignTokens.TEXT_SCREEN_TITLE_SP, readable), RosterColors.TEXT_PRIMARY, Typeface.BOLD, readable));
        bannerHost = new LinearLayout(this);
        bannerHost.setOrientation(LinearLayout.VERTICAL);
        bannerHost.setPadding(0, RosterUi.dp(this, 8), 0, 0);
        content.addView(bannerHost);
        TeamAdaptiveLayout.addResponsiveCards(this, content, screenCards(screen, readable), readable);

        if (navigation.is(TeamNavigationController.ONBOARDING)) {
            setContentView(scroll);
            return;
        }
        LinearLayout frame = RosterAdaptiveNavigation.create(this, scroll, Arrays.asList(
                new RosterNavigationDestination(TeamNavigationController.HOME, "Home", R.drawable.albetec_team_app),
                new RosterNavigationDestination(TeamNavigationController.CALENDAR, "Calendario", R.drawable.albetec_calendar),
                new RosterNavigationDestination(TeamNavigationController.CALLOUTS, "Convocazioni", R.drawable.albetec_callups),
                new RosterNavigationDestination(TeamNavigationController.TRAININGS, "Allenamenti", R.drawable.albetec_trainings),
                new RosterNavigationDestination(TeamNavigationController.MENU, "Menu", R.drawable.albetec_info)
        ), navigation.selectedPrimary(), readable, destination -> open(destination.id));
        frame.setBackgroundColor(RosterColors.BACKGROUND_PRIMARY);
        setContentView(frame);
    }

    private void open(String screen) {
        navigation.show(screen);
        render();
    }

    private void showBanner(String message, int type) {
        bannerHost.removeAllViews();
        bannerHost.addView(RosterInlineMessage.create(this, message, type, accessibilityLevel() > 0));
    }

    private String screenTitle(String screen) {
        switch (screen) {
            case TeamNavigationController.ONBOARDING: return "Associazione Team";
            case TeamNavigationController.CALENDAR: return "Calendario";
            case TeamNavigationController.CALLOUTS: return "Convocazioni";
            case TeamNavigationController.TRAININGS: return "Allenamenti";
            case TeamNavigationController.MENU: return "Menu";
            case TeamNavigationController.TEAM: return "Squadre";
            case TeamNavigationController.GRID: return "Griglia";
            case TeamNavigationController.TRAVEL_RULES: return "Regole trasferta";
            case TeamNavigationController.PROFILE_MENU: return "Profilo";
            case TeamNavigationController.INSTRUCTOR_PROFILE: return "Profilo istruttore";
            case TeamNavigationController.SETTINGS: return "Impostazioni";
            case TeamNavigationController.INSTRUCTIONS: return "Istruzioni";
            case TeamNavigationController.EVENT_DETAIL: return "Dettaglio evento";
            default: return "Home";
        }
    }

    private List<View> screenCards(String screen, boolean readable) {
        List<View> cards = new ArrayList<>();
        switch (screen) {
            case TeamNavigationController.ONBOARDING:
                cards.add(onboardingForm(readable));
                break;
            case TeamNavigationController.HOME:
            case TeamNavigationController.TEAM:
                for (Team team : teams) {
                    LinearLayout card = card(readable, team.name, team.subtitle, team.details);
                    card.setBackground(RosterUi.panelBackground(this, RosterColors.SURFACE_PRIMARY, Color.parseColor(team.colorHex)));
                    cards.add(card);
                }
                if (cards.isEmpty()) cards.add(line("Nessuna squadra.", readable));
                break;
            case TeamNavigationController.CALENDAR:
            case TeamNavigationController.CALLOUTS:
                Map<String, String> flags = new LinkedHashMap<>();
                for (Map.Entry<String, Slot> entry : events(flags).entrySet()) {
                    Slot slot = entry.getValue();
                    LinearLayout card = card(readable, slot.label, slot.dateLabel + " " + slot.dayLabel + " " + slot.timeLabel, slot.court, slot.teamName);
                    String flag = flags.get(entry.getKey());
                    if (flag != null) {
                        card.addView("conflitto".equals(flag)
                                ? RosterUi.chip(this, flag, RosterColors.STATE_ERROR_SURFACE, RosterColors.STATE_ERROR, readable)
                                : RosterUi.chip(this, flag, RosterColors.STATE_WARNING_SURFACE, RosterColors.STATE_WARNING_CONTENT, readable));
                    }
                    card.setOnClickListener(v -> {
                        selectedSlot = slot.code;
                        open(TeamNavigationController.EVENT_DETAIL);
                    });
                    cards.add(card);
                }
                if (cards.isEmpty()) cards.add(line("Nessun evento.", readable));
                break;
            case TeamNavigationController.EVENT_DETAIL:
                Slot slot = events(new LinkedHashMap<>()).get(selectedSlot);
                if (slot == null) {
                    cards.add(line("Evento non trovato.", readable));
                    break;
                }
                cards.add(card(readable, slot.label, slot.dateLabel + " " + slot.dayLabel + " " + slot.timeLabel, slot.court, slot.eventType, slot.teamName, slot.opponentName, slot.notes));
                List<String> called = new ArrayList<>();
                Map<Integer, Boolean> slotCallups = callupsBySlot.get(slot.code);
                for (Player player : players) {
                    if (slotCallups != null && Boolean.TRUE.equals(slotCallups.get(player.number))) called.add(player.displayName);
                }
                cards.add(called.isEmpty()
                        ? line("Nessun convocato.", readable)
                        : card(readable, "Convocati", called.toArray(new String[0])));
                break;
            case TeamNavigationController.TRAININGS:
                for (Training training : trainings) {
                    cards.add(card(readable, training.title, training.dayLabel + " " + training.timeLabel, training.place, training.teamName, training.notes));
                }
                if (cards.isEmpty()) cards.add(line("Nessun allenamento.", readable));
                break;
            case TeamNavigationController.MENU:
                cards.add(menuButton("Squadre", TeamNavigationController.TEAM, readable));
                cards.add(menuButton("Griglia", TeamNavigationController.GRID, readable));
                cards.add(menuButton("Regole trasferta", TeamNavigationController.TRAVEL_RULES, readable));
                cards.add(menuButton("Profilo", TeamNavigationController.PROFILE_MENU, readable));
                cards.add(menuButton("Impostazioni", TeamNavigationController.SETTINGS, readable));
                cards.add(menuButton("Istruzioni", TeamNavigationController.INSTRUCTIONS, readable));
                break;
            case TeamNavigationController.PROFILE_MENU:
                cards.add(menuButton("Profilo istruttore", TeamNavigationController.INSTRUCTOR_PROFILE, readable));
                cards.add(menuButton("Impostazioni", TeamNavigationController.SETTINGS, readable));
                break;
            case TeamNavigationController.TRAVEL_RULES:
                cards.add(card(readable, "Ritrovo prima dell'evento", localStore.travelMeetingMinutes() + " minuti"));
                cards.add(card(readable, "Margine di partenza", localStore.travelDepartureMarginMinutes() + " minuti"));
                cards.add(card(readable, "Mappe", localStore.travelMapProvider()));
                cards.add(card(readable, "Priorita indirizzo", localStore.travelPriorityRules()));
                break;
            case TeamNavigationController.INSTRUCTOR_PROFILE:
                cards.add(card(readable, localStore.instructorName(),
                        "Nome: " + localStore.instructorFirstName(),
                        "Cognome: " + localStore.instructorLastName(),
                        "Telefono: " + localStore.instructorPhone(),
                        "Email: " + localStore.instructorEmail(),
                        "Societa: " + localStore.organizationName(),
                        "Squadra: " + localStore.instructorTeamName()));
                break;
            case TeamNavigationController.SETTINGS:
                cards.add(new TeamAppInfoPanel(this, localStore, syncQueue, diagnostics, accessibilityLevel(),
                        v -> bootstrapController.syncInstructorBootstrap(true)).build());
                Switch consent = new Switch(this);
                consent.setText("Consenso diagnostica");
                consent.setTextColor(RosterColors.TEXT_PRIMARY);
                consent.setChecked(consentStore.read() != null);
                consent.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) consentStore.grant();
                    else consentStore.revoke();
                    render();
                });
                LinearLayout consentCard = card(readable, "Diagnostica");
                consentCard.addView(consent);
                cards.add(consentCard);
                break;
            case TeamNavigationController.GRID:
                cards.add(line("La griglia del campionato non e ancora disponibile.", readable));
                break;
            case TeamNavigationController.INSTRUCTIONS:
                cards.add(line("Usa Home, Calendario, Convocazioni, Allenamenti e Menu per spostarti tra le sezioni.", readable));
                break;
            default:
                break;
        }
        return cards;
    }

    /** The slots by code, with queued upserts replacing or adding theirs; flags gets each queued code. */
    private Map<String, Slot> events(Map<String, String> flags) {
        Map<String, Slot> events = new LinkedHashMap<>();
        for (Slot slot : slots) events.put(slot.code, slot);
        for (TeamSyncQueue.QueuedEvent queued : syncQueue.pendingEventUpserts()) {
            events.put(queued.slot.code, queued.slot);
            flags.put(queued.slot.code, queued.conflict ? "conflitto" : "da sincronizzare");
        }
        return events;
    }

    private View onboardingForm(boolean readable) {
        LinearLayout form = card(readable, "Inserisci il codice invito ricevuto dalla societa oppure scansiona il QR.");
        inviteCodeInput = input(form, "Codice invito", InputType.TYPE_CLASS_TEXT, readable);
        firstNameInput = input(form, "Nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, readable);
        lastNameInput = input(form, "Cognome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, readable);
        phoneInput = input(form, "Telefono", InputType.TYPE_CLASS_PHONE, readable);
        emailInput = input(form, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, readable);
        form.addView(RosterUi.formLabel(this, "Sport", RosterColors.TEXT_PRIMARY, readable));
        sportInput = new Spinner(this);
        sportInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SportCategoryRules.supportedSports()));
        form.addView(sportInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        birthYearInput = input(form, "Anno di nascita", InputType.TYPE_CLASS_NUMBER, readable);

        Button register = RosterUi.primaryButton(this, "Associa", readable);
        register.setOnClickListener(v -> {
            String birthYear = birthYearInput.getText().toString().trim();
            if (!SportCategoryRules.isValidBirthYear(birthYear)) {
                showBanner("Anno di nascita non valido: quattro cifre dal 2000 all'anno in corso.", RosterInlineMessage.ERROR);
                return;
            }
            String sport = (String) sportInput.getSelectedItem();
            bootstrapController.registerInstructor(
                    inviteCodeInput.getText().toString().trim(),
                    firstNameInput.getText().toString().trim(),
                    lastNameInput.getText().toString().trim(),
                    phoneInput.getText().toString().trim(),
                    emailInput.getText().toString().trim(),
                    sport,
                    SportCategoryRules.generatedTeamName(sport, Integer.parseInt(birthYear))
            );
        });
        form.addView(register, buttonParams());
        Button scan = RosterUi.secondaryButton(this, "Scansiona QR", readable);
        scan.setOnClickListener(v -> new IntentIntegrator(this).setCaptureActivity(QrCaptureActivity.class).initiateScan());
        form.addView(scan, buttonParams());
        return form;
    }

    private EditText input(LinearLayout form, String label, int inputType, boolean readable) {
        form.addView(RosterUi.formLabel(this, label, RosterColors.TEXT_PRIMARY, readable));
        EditText input = new EditText(this);
        input.setHint(label);
        input.setInputType(inputType);
        RosterUi.styleInput(input, this, RosterColors.TEXT_PRIMARY, RosterColors.TEXT_SECONDARY, RosterColors.SURFACE_PRIMARY, RosterColors.BORDER_CONTROL, readable);
        form.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, RosterUi.dp(this, 10), 0, 0);
        return params;
    }

    private View menuButton(String label, String screen, boolean readable) {
        Button button = RosterUi.secondaryButton(this, label, readable);
        button.setOnClickListener(v -> open(screen));
        return button;
    }

    /** A card with a bold title and one line per non-blank value. */
    private LinearLayout card(boolean readable, String title, String... lines) {
        LinearLayout card = RosterUi.card(this, RosterColors.SURFACE_PRIMARY, RosterColors.BORDER_SUBTLE);
        card.setPadding(RosterUi.dp(this, 14), RosterUi.dp(this, 12), RosterUi.dp(this, 14), RosterUi.dp(this, 12));
        card.addView(RosterUi.text(this, title, RosterUi.readableSp(RosterDesignTokens.TEXT_CARD_TITLE_SP, readable), RosterColors.TEXT_PRIMARY, Typeface.BOLD, readable));
        for (String value : lines) {
            if (value != null && !value.trim().isEmpty()) {
                card.addView(RosterUi.text(this, value.trim(), RosterUi.readableSp(RosterDesignTokens.TEXT_BODY_SP, readable), RosterColors.TEXT_SECONDARY, Typeface.NORMAL, readable));
            }
        }
        return card;
    }

    private TextView line(String value, boolean readable) {
        return RosterUi.text(this, value, RosterUi.readableSp(RosterDesignTokens.TEXT_BODY_SP, readable), RosterColors.TEXT_SECONDARY, Typeface.NORMAL, readable);
    }
}
