/*
 * Exercises MainActivity and the push messaging service end to end under Robolectric, with
 * StandIns started before every test and the API address held in the albetec.api.url system
 * property. Tests build their state in one of two ways: through UI helpers (fillForm, scan, tap,
 * back), or by writing the instructor context straight into the activity's SharedPreferences
 * through associate and store. They then launch a fresh activity that reads that state.
 * Asynchronous results are awaited with until, and the current screen is identified by title.
 * Tests that point the API at a closed port restore the property in a finally block.
 */
package it.albetec.mvp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-8 and 10 of JOBS.md: MainActivity (and the push service) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced by every launch; find, title, tap and back all act on the most recently launched
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file MainActivity uses. Values written here through store()
        // are seen by the next launched activity, and values the activity writes can be read back.
        prefs = app.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
        // The test WorkManager is set up before any activity or service is created in the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @Test
    public void startShowsAssociationUntilAnInstructorIsStoredThenHomeWithBarOnPhoneAndRailOnTablet() throws Exception {
        // With no instructor context stored, the app opens the association screen, which has the
        // QR button but no Calendario entry.
        launch(null);
        assertEquals("Associazione Team", title());
        assertNotNull(find("Scansiona QR"));
        assertNull(find("Calendario"));

        associate();
        // Qualifiers are set before each launch so the new activity lays out for that width. At
        // 400dp the root is vertical, with the scrolling content first and the bar holding
        // Calendario second; at 820dp it is horizontal, with the rail first.
        RuntimeEnvironment.setQualifiers("w400dp-h840dp");
        LinearLayout phone = (LinearLayout) launch(null).<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals("Home", title());
        assertEquals(LinearLayout.VERTICAL, phone.getOrientation());
        assertTrue(phone.getChildAt(0) instanceof ScrollView);
        assertNotNull(find(phone.getChildAt(1), "Calendario"));

        RuntimeEnvironment.setQualifiers("w820dp-h1180dp");
        LinearLayout tablet = (LinearLayout) launch(null).<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals("Home", title());
        assertEquals(LinearLayout.HORIZONTAL, tablet.getOrientation());
        assertNotNull(find(tablet.getChildAt(0), "Calendario"));
        assertTrue(tablet.getChildAt(1) instanceof ScrollView);
    }

    @Test
    public void associationByInviteCodeStoresTheInstructorAndListsTheTeamsAndRefusesBadInput() throws Exception {
        launch(null);
        // A birth year of 1999 is refused on the device with an inline error. ARNO-9999 passes the
        // local checks but is refused by the server with a 404 shown in a dialog. Neither case
        // stores an instructor.
        fillForm("ARNO-2025", "1999");
        tap("Associa");
        assertNotNull(find("Errore: Anno di nascita non valido"));

        fillForm("ARNO-9999", "2015");
        tap("Associa");
        until("wrong code dialog", () -> "Errore associazione Team".equals(dialogTitle()));
        assertEquals("HTTP 404 Codice invito non valido", String.valueOf(shadowOf(dialog()).getMessage()));
        assertFalse("nothing stored for a bad year or a wrong code", store().hasInstructorContext());
        dialog().dismiss();

        List<String> offUiThread = new ArrayList<>();
        // The bootstrap controller is rebuilt with a Host proxy that forwards every call to the
        // activity. The proxy records the names of calls made off the main looper, so the test can
        // assert that onBootstrapApply is the only one running on a background thread.
        activity.bootstrapController = new TeamBootstrapController(activity, prefs, MainActivity.CLAIM_RESUME_KEY, activity.apiClient,
                activity.localStore, activity.diagnostics, (TeamBootstrapController.Host) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] {TeamBootstrapController.Host.class}, (proxy, method, args) -> {
                            if (Looper.myLooper() != Looper.getMainLooper()) offUiThread.add(method.getName());
                            return method.invoke(activity, args);
                        }));
        fillForm("ARNO-2025", "2015");
        tap("Associa");
        until("teams on Home", () -> find("Under 13 2013") != null);
        assertEquals("Home", title());
        assertEquals("only onBootstrapApply runs off the UI thread", Arrays.asList("onBootstrapApply"), offUiThread);
        assertNotNull(find("Pulcini 2015"));
        RosterLocalStore store = store();
        assertEquals("ASD-PISA-01", store.organizationCode());
        assertEquals("Mario Rossi", store.instructorName());
        assertEquals("Pulcini 2015", store.instructorTeamName());
        assertFalse(store.appSessionToken().isEmpty());
        // The stored order is part of the expectation: the instructor's own team first, then the
        // other two.
        assertEquals(Arrays.asList("Pulcini 2015", "Esordienti 2013", "Under 13 2013"), storedTeamNames());
    }

    @Test
    public void associationByQrClaimsTheScannedTokenWhichIsKeptUntilAClaimSucceeds() throws Exception {
        launch(null);
        // A token the server rejects stays stored under CLAIM_RESUME_KEY; the later successful
        // claim removes the key and stores the instructor and the session.
        scan("QR-ARNO-00000000");
        until("refusal dialog", () -> "QR non valido".equals(dialogTitle()));
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith("HTTP 404 Token QR non valido"));
        assertEquals("QR-ARNO-00000000", prefs.getString(MainActivity.CLAIM_RESUME_KEY, ""));
        assertFalse(store().hasInstructorContext());

        scan("QR-ARNO-7F3A9C21");
        until("teams on Home", () -> find("Esordienti 2013") != null);
        assertEquals("Home", title());
        assertEquals("Laura Bianchi", store().instructorName());
        assertFalse(store().appSessionToken().isEmpty());
        assertFalse(prefs.contains(MainActivity.CLAIM_RESUME_KEY));
        assertEquals(3, storedTeamNames().size());
    }

    @Test
    public void verifyNowRefreshesTheTeamsAndTimestampOrShowsTheError() throws Exception {
        associate();
        launch(null);
        until("start sync", () -> store().syncUpdatedAt() > 0);
        long first = store().syncUpdatedAt();
        openSettings();
        String shown = row("Aggiornato al");
        // The wait guarantees the refreshed timestamp falls in a later second than the first sync:
        // with first = 12_345_678 ms it waits until the clock reaches 12_346_000 ms.
        until("next second", () -> System.currentTimeMillis() / 1000 > first / 1000);
        tap("Verifica dati ora");
        until("success banner", () -> find("Successo: Dati aggiornati dal server.") != null);
        assertTrue(store().syncUpdatedAt() > first);
        assertNotEquals(shown, row("Aggiornato al"));
        assertEquals(3, activity.teams.size());

        long synced = store().syncUpdatedAt();
        // With the API pointed at a closed port the check fails, the error banner appears, and the
        // stored timestamp stays as it was. The finally block restores the team server address
        // even if an assertion fails.
        pointApiAtClosedPort();
        try {
            tap("Verifica dati ora");
            until("error banner", () -> find("Errore: Verifica dati non riuscita.") != null);
            assertEquals(synced, store().syncUpdatedAt());
        } finally {
            System.setProperty("albetec.api.url", StandIns.teamServer.baseUrl());
        }
    }

    @Test
    public void tabsAndMenuEntriesOpenTheirScreensAndBackFollowsTheControllerThenFinishes() throws Exception {
        associate();
        // One saved event, one training and one queued, not yet synced event give the Calendario,
        // Convocazioni and Allenamenti screens content to show.
        store().saveCustomSlot(new Slot("EV-NAV", "Amichevole Arno", "12/10", "Sab", "10:00", "Campo 2", "Partita"), 1);
        store().saveTraining(new Training("TR-NAV", "Tecnica di base", "Mar", "17:30", "Palestra Arno", ""), 1);
        new TeamSyncQueue(prefs).enqueueEvent(new Slot("EV-Q-" + UUID.randomUUID(), "Torneo d'autunno", "20/10", "Dom", "09:00", "Campo 1", "Torneo"), "Pulcini 2015", "ASD-PISA-01");
        launch(null);
        until("teams on Home", () -> find("Pulcini 2015") != null);
        String[][] paths = { // what the screen shows, then the taps that open it (the last names it)
                {"Torneo d'autunno", "Calendario"}, {"da sincronizzare", "Calendario"},
                {"Amichevole Arno", "Convocazioni"}, {"Tecnica di base", "Allenamenti"}, {"Squadre", "Menu"},
                {"Esordienti 2013", "Menu", "Squadre"}, {"La griglia", "Menu", "Griglia"},
                {"Ritrovo prima dell'evento", "Menu", "Regole trasferta"}, {"Info app e test", "Menu", "Impostazioni"},
                {"Usa Home", "Menu", "Istruzioni"}, {"Profilo istruttore", "Menu", "Profilo"},
                {"Nome: Mario", "Menu", "Profilo", "Profilo istruttore"}};
        // Each row's taps start from wherever the previous row left off. The title must then equal
        // the last tap's label, and some visible text must start with the row's first entry.
        for (String[] path : paths) {
            for (int i = 1; i < path.length; i++) tap(path[i]);
            assertEquals(path[path.length - 1], title());
            assertNotNull(path[path.length - 1] + " shows " + path[0], find(path[0]));
        }
        // The loop ends on the profile detail, so back returns to Menu. An event opened from
        // Convocazioni backs out to Convocazioni, then Home, and back on Home finishes the
        // activity.
        back();
        assertEquals("Menu", title());
        tap("Convocazioni");
        tap("Amichevole Arno");
        assertEquals("Dettaglio evento", title());
        assertNotNull(find("Campo 2"));
        back();
        assertEquals("Convocazioni", title());
        back();
        assertEquals("Home", title());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingANotificationOpensTheEventDetailOrTheTrainings() throws Exception {
        associate();
        store().saveCustomSlot(new Slot("EV-FIRST", "Amichevole Arno", "12/10", "Sab", "10:00", "Campo 2", "Partita"), 1);
        store().saveCustomSlot(new Slot("EV-NOTIF", "Finale provinciale", "15/11", "Sab", "16:00", "Stadio Arno", "Partita"), 2);
        // Notifications are posted only once the permission is granted. The activity is launched
        // with the content intent of the last posted notification and shows that notification's
        // event, not the first stored one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RosterNotificationCenter center = new RosterNotificationCenter(app);
        center.showCallupNotification("Risposta", "Nuova risposta", 1, "EV-NOTIF");
        launch(postedIntent());
        assertEquals("Dettaglio evento", title());
        assertNotNull(find("Finale provinciale"));
        assertNull(find("Amichevole Arno"));

        center.showOperationalNotification("Allenamenti", "Orari cambiati", 1, "", "TRAINING_SCHEDULE_UPDATED", "");
        // newIntent hands the second notification to the running activity, and its training
        // schedule type opens Allenamenti.
        controller.newIntent(postedIntent());
        assertEquals("Allenamenti", title());
    }

    @Test
    public void pushMessagePostsACallupNotificationCarryingItsDataOnlyWithPermission() throws Exception {
        // The gcm.n.title and gcm.n.body entries come out below as the notification's title and
        // text; the other entries travel as message data.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Convocazione");
        bundle.putString("gcm.n.body", "Luca ha risposto");
        bundle.putString("eventCode", "EV-PUSH");
        bundle.putString("type", "CALLOUT_RESPONSE");
        bundle.putString("responseStatus", "presente");
        RosterFirebaseMessagingService service = Robolectric.setupService(RosterFirebaseMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Without POST_NOTIFICATIONS granted, the message posts nothing.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("albetec_callups", notification.getChannelId());
        assertEquals("Convocazione", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Luca ha risposto", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The content intent opens MainActivity with the event code under its own extra key, the
        // type unchanged, the status upper-cased from presente to PRESENTE, and the calendar flag
        // set.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("EV-PUSH", opens.getStringExtra("it.albetec.team.CALLOUT_EVENT_CODE"));
        assertEquals("CALLOUT_RESPONSE", opens.getStringExtra("type"));
        assertEquals("PRESENTE", opens.getStringExtra("responseStatus"));
        assertTrue(opens.getBooleanExtra("it.albetec.team.OPEN_CALENDAR", false));
    }

    @Test
    public void newPushTokenIsRegisteredForTheInstructorAndInfoPanelSaysFirebaseIsNotConfigured() throws Exception {
        String instructorId = associate().instructorId;
        String token = "fcm-" + UUID.randomUUID();
        // A freshly set up service receives the new token right after association, and the test
        // polls until the server lists it under that instructor's ID.
        Robolectric.setupService(RosterFirebaseMessagingService.class).onNewToken(token);
        until("token on the server", () -> StandIns.teamServer.deviceTokens(instructorId).contains(token));

        launch(null);
        openSettings();
        assertEquals("Non configurato", row("Firebase"));
    }

    @Test
    public void failedOperationReachesTheDiagnosticHubOnlyWithConsent() throws Exception {
        associate();
        launch(null);
        until("start sync", () -> store().syncUpdatedAt() > 0);
        // The first launch after association shows the consent dialog; its negative button
        // declines, leaving consent off.
        assertEquals("Diagnostica", dialogTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        openSettings();
        assertEquals("Consenso non attivo", row("Diagnostica"));
        int before = StandIns.hub.storedPackageIds().size();
        pointApiAtClosedPort();
        try {
            tap("Verifica dati ora");
            until("error banner", () -> find("Errore: Verifica dati non riuscita.") != null);
            // Without consent, the failed check adds no package on the hub.
            assertEquals(before, StandIns.hub.storedPackageIds().size());

            tap("Consenso diagnostica");
            assertEquals("Consenso attivo", row("Diagnostica"));
            tap("Verifica dati ora");
            until("package on the hub", () -> StandIns.hub.storedPackageIds().size() > before);
            // After the first package arrives, the test waits a further second and checks that
            // exactly one was added, so the failure from before consent is not sent afterwards.
            StandIns.settle(1000);
            assertEquals("only the failure after consent", before + 1, StandIns.hub.storedPackageIds().size());
        } finally {
            System.setProperty("albetec.api.url", StandIns.teamServer.baseUrl());
        }
    }

    private MainActivity launch(Intent intent) throws Exception {
        // setup takes the activity from creation through to resumed and visible; a null intent
        // gives a plain launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        StandIns.settle(100);
        return activity;
    }

    /** Associates Mario Rossi on the team server and stores him as the app would. */
    private AlbeTecApiClient.InstructorRegistrationResult associate() throws Exception {
        // Registration goes straight through the API client and its result is written to the
        // store. A following launch therefore starts with an instructor context, without using the
        // association screen.
        AlbeTecApiClient.InstructorRegistrationResult r = new AlbeTecApiClient("").registerInstructor(
                "ARNO-2025", "Mario", "Rossi", "+39 300 1112223", "mario.rossi@example.org", "Calcio", "Pulcini 2015");
        store().saveInstructorContext("ARNO-2025", r.organizationCode, r.organizationName, r.instructorId,
                r.firstName, r.lastName, r.phone, r.email, r.instructorName, r.teamName);
        store().saveAppSession(r.appSessionToken, r.appSessionExpiresAt);
        return r;
    }

    private RosterLocalStore store() {
        // Each call builds a new store over the shared preferences, so reads reflect whatever the
        // activity has written.
        return new RosterLocalStore(prefs);
    }

    private List<String> storedTeamNames() {
        List<Team> teams = new ArrayList<>();
        store().loadCustomTeams(teams);
        List<String> names = new ArrayList<>();
        for (Team team : teams) names.add(team.name);
        return names;
    }

    private void fillForm(String code, String birthYear) {
        activity.inviteCodeInput.setText(code);
        activity.firstNameInput.setText("Mario");
        activity.lastNameInput.setText("Rossi");
        activity.emailInput.setText("mario.rossi@example.org");
        // The sport is chosen by Calcio's index in SportCategoryRules.supportedSports, which
        // relies on the spinner listing sports in that order.
        activity.sportInput.setSelection(Arrays.asList(SportCategoryRules.supportedSports()).indexOf("Calcio"));
        activity.birthYearInput.setText(birthYear);
    }

    private void scan(String token) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        tap("Scansiona QR");
        // Tapping the scan button must have started QrCaptureActivity for result; the token is
        // returned to the activity with RESULT_OK as the SCAN_RESULT extra.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(QrCaptureActivity.class.getName(), started.getComponent().getClassName());
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", token));
    }

    private void openSettings() throws Exception {
        tap("Menu");
        tap("Impostazioni");
    }

    private void back() throws Exception {
        activity.onBackPressed();
        StandIns.settle(0);
    }

    private void pointApiAtClosedPort() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try leaves
        // that port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("albetec.api.url", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    private Intent postedIntent() {
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the most recently posted notification's intent is used.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String dialogTitle() {
        AlertDialog dialog = dialog();
        // Returns an empty string when no dialog is showing, so conditions passed to until can
        // compare the title without null checks.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : "";
    }

    private void until(String what, BooleanSupplier condition) throws Exception {
        // Waits up to 10 seconds, calling StandIns.settle(100) between checks; the final
        // assertTrue names the condition that never held.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) StandIns.settle(100);
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** The screen title: the first text of the scrolling content. */
    private String title() {
        for (View view : StandIns.views(activity.getWindow().getDecorView())) {
            if (view instanceof ScrollView) {
                // Takes the first ScrollView in traversal order and reads the first child of its
                // content. A screen whose content does not start with a TextView fails here with a
                // ClassCastException.
                return ((TextView) ((ViewGroup) ((ScrollView) view).getChildAt(0)).getChildAt(0)).getText().toString();
            }
        }
        return "";
    }

    /** The value under an info panel row's label. */
    private String row(String label) {
        TextView labelView = find(label);
        ViewGroup line = (ViewGroup) labelView.getParent();
        // The value is the second child of the label's parent line.
        return ((TextView) line.getChildAt(1)).getText().toString();
    }

    private TextView find(String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    private TextView find(View root, String prefix) {
        for (View view : StandIns.views(root)) {
            // Only shown views count, and the first text in traversal order that starts with the
            // prefix wins, so a short prefix can match a longer text.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) {
                return (TextView) view;
            }
        }
        return null;
    }

    private void tap(String label) throws Exception {
        // A missing label fails the test at the tap itself rather than at a later assertion.
        if (!StandIns.tap(activity, label)) throw new AssertionError("nothing to tap shows " + label);
        StandIns.settle(0);
    }
}
