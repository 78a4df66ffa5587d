/*
 * Exercises RosterLocalStore across simulated restarts. Each test writes through one store on the
 * app's preferences file and reads back through a fresh store on the same file. seedRoster writes
 * one team, custom slot, training, built-in slot edit and saved state. assertRoster loads them
 * back and checks either those values or the defaults, which shows what a change of instructor
 * wipes. Further tests cover the travel-rule defaults and how indexed entries with gaps are
 * skipped on load.
 */
package it.albetec.mvp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RosterLocalStoreTest {
    /** A new store on the app's preferences file, as MainActivity makes at each start. */
    private static RosterLocalStore start() {
        // Each call wraps the same named preferences file. A second instance therefore sees what
        // the first one wrote, and that is how these tests model a restart.
        return new RosterLocalStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE));
    }

    private static Slot builtIn() {
        // The built-in event EV-1, with "Da definire" in its editable fields. Its court after
        // loading tells whether the saved edit was applied.
        return new Slot("EV-1", "Partita", "Da definire", "Da definire", "10:00-11:30", "Da definire", "Campionato");
    }

    private static Player marco() {
        // A new object on each call. After loading, the jersey number shows whether loadState
        // restored the saved 10 or left the 7 given here.
        return new Player(7, "Marco", null);
    }

    /** One of each kind of roster data; player 7 wears 10 and is called up for EV-1. */
    private static void seedRoster(RosterLocalStore store) {
        // The trailing integer is the entry's index. countsOnlyGrowAndGapsAreSkippedOnLoad shows
        // how indexes set the stored count.
        store.saveCustomTeam(new Team("Pulcini 2015", "Calcio", "12 giocatori", true, "#112233"), 1);
        store.saveCustomSlot(new Slot("C-1", "Torneo", "2025-04-20", "Domenica", "09:00-12:00", "Campo", "Torneo",
                "43.7", "10.4", "T1", "Pulcini 2015", "Lucca", ""), 1);
        store.saveTraining(new Training("TR-1", "Tecnica", "Martedi", "18:00-19:30", "Palestra", "", "Pulcini 2015"), 1);
        // saveSlotEdit is keyed by the slot code, so this edits the built-in EV-1 rather than
        // adding a slot.
        store.saveSlotEdit(new Slot("EV-1", "Altro nome", "2025-05-03", "Sabato", "15:00-16:30", "Stadio", "Amichevole",
                "43.72", "10.41", "T1", "Pulcini 2015", "Pisa", ""));
        Player player = marco();
        player.jerseyNumber = 10;
        Map<String, Map<Integer, Boolean>> callups = new HashMap<>();
        callups.put("EV-1", singletonMap(7, true));
        // Saves the selected slot, the two expanded flags, and per-player data such as jersey 10.
        // The callup map marks player 7 as called up for EV-1 only.
        store.saveState("EV-1", true, false, singletonList(builtIn()), singletonList(player), callups);
    }

    /** Loads everything back: all there (seeded) or all gone. */
    private static void assertRoster(RosterLocalStore store, boolean seeded) {
        List<Team> teams = new ArrayList<>();
        store.loadCustomTeams(teams);
        List<Training> trainings = new ArrayList<>();
        store.loadTrainings(trainings);
        // The list starts with the built-in slot, so loadState has an EV-1 to apply the edit to.
        // When the roster is seeded, the custom C-1 is appended second.
        List<Slot> slots = new ArrayList<>(singletonList(builtIn()));
        store.loadCustomSlots(slots);
        Player player = marco();
        Map<String, Map<Integer, Boolean>> callups = new HashMap<>();
        // The first three arguments are fallbacks. With nothing saved, the result holds NONE,
        // false and true, and that is what the unseeded expectation checks.
        LocalUiState state = store.loadState("NONE", false, true, slots, singletonList(player), callups);
        // One string compares nine values at once: slot, team and training counts, selected slot,
        // the two flags, EV-1's court, the jersey and EV-1's callup for player 7. Unseeded,
        // callups.get("EV-1") must still hold a false entry for player 7, or this line would
        // throw.
        assertEquals(seeded ? "2 1 1 EV-1 true false Stadio 10 true" : "1 0 0 NONE false true Da definire 7 false",
                slots.size() + " " + teams.size() + " " + trainings.size() + " " + state.selectedSlot + " "
                        + state.calendarExpanded + " " + state.trainingsExpanded + " " + slots.get(0).court + " "
                        + player.jerseyNumber + " " + callups.get("EV-1").get(7));
        if (!seeded) return;
        assertEquals("#112233", teams.get(0).colorHex);
        assertEquals("Pulcini 2015", trainings.get(0).teamName);
        Slot edited = slots.get(0);
        // An edit changes the editable fields; label and type keep their built-in values.
        assertEquals("Partita Campionato 2025-05-03 15:00-16:30 Pisa 43.72", edited.label + " " + edited.eventType + " "
                + edited.dateLabel + " " + edited.timeLabel + " " + edited.opponentName + " " + edited.latitude);
        // The custom slot keeps its event type, opponent and coordinates as saved.
        assertEquals("Torneo Lucca 10.4", slots.get(1).eventType + " " + slots.get(1).opponentName + " " + slots.get(1).longitude);
        // C-1 was never in the saved callup map, yet it loads with an explicit false for player 7
        // rather than no entry.
        assertFalse(callups.get("C-1").get(7));
    }

    @Test
    public void rosterTravelRulesAndProfileSurviveARestart() {
        RosterLocalStore store = start();
        store.saveInstructorContext("ARNO-2025", "ASD-PISA-01", "ASD Polisportiva Arno", "INS-1",
                "Laura", "Bianchi", "", "", "", "Pulcini 2015");
        // The token is trimmed on save, so the padded " tok-1 " reads back as "tok-1".
        store.saveAppSession(" tok-1 ", "2030-01-01");
        // Overwrites the names given to saveInstructorContext. instructorName later reads the
        // trimmed first name and the last name joined by a space.
        store.saveInstructorProfile(" Laura ", "Bianchi Rossi", "333", "laura@arno.it");
        // The padded " 45 " is trimmed the same way.
        store.saveTravelRules(" 45 ", "15", "Google Maps", "Sede societa");
        // Stores the current time, so after the restart syncUpdatedAt reads back a positive value.
        store.saveSyncUpdatedAtNow();
        seedRoster(store);

        // A second store on the same file, so every assertion below is answered from persisted
        // preferences.
        RosterLocalStore restarted = start();
        assertTrue(restarted.hasInstructorContext());
        assertEquals("Laura Bianchi Rossi|laura@arno.it|ASD Polisportiva Arno|tok-1", String.join("|",
                restarted.instructorName(), restarted.instructorEmail(), restarted.organizationName(), restarted.appSessionToken()));
        assertEquals("45|15|Google Maps|Sede societa", travel(restarted));
        assertTrue(restarted.syncUpdatedAt() > 0);
        assertRoster(restarted, true);
    }

    @Test
    public void aNewInstructorClearsTheOldRosterAndSessionButNotTravelRules() {
        RosterLocalStore store = start();
        // The six-argument overload takes one full name. The first word becomes the first name and
        // the rest the last name: "Anna Maria Rossi" gives "Anna" and "Maria Rossi".
        store.saveInstructorContext("ARNO-2025", "ASD-PISA-01", "Arno", "INS-1", "Anna Maria Rossi", "Pulcini 2015");
        // The short overload blanks the profile: the names are split from the full name.
        assertEquals("Anna|Maria Rossi", store.instructorFirstName() + "|" + store.instructorLastName());
        store.saveAppSession("tok-1", "2030-01-01");
        store.saveTravelRules("45", "15", "Waze", "Sede societa");
        seedRoster(store);
        // The same instructor again, or a blank incoming identity, keeps roster and session.
        store.saveInstructorContext("ARNO-2025", "ASD-PISA-01", "Arno", "INS-1", "Anna Maria Rossi", "Pulcini 2015");
        // An instructor id of only spaces counts as no incoming identity, not as a different
        // instructor, so nothing is cleared.
        store.saveInstructorContext("ARNO-2025", "ASD-PISA-01", "Arno", "  ", "Anna Maria Rossi", "Pulcini 2015");
        assertRoster(store, true);
        assertEquals("tok-1", store.appSessionToken());

        // Resets to INS-1 so the loop starts from a known identity.
        store.saveInstructorContext("ARNO-2025", "ASD-PISA-01", "Arno", "INS-1", "Anna Maria Rossi", "Pulcini 2015");
        // The first pass changes only the instructor id. The second keeps INS-2 but changes the
        // organization. Either change counts as a new instructor.
        for (String[] other : new String[][]{{"ASD-PISA-01", "INS-2"}, {"ASD-LUCCA-02", "INS-2"}}) {
            seedRoster(store);
            store.saveAppSession("tok-1", "2030-01-01");
            store.saveInstructorContext("X", other[0], "Altra", other[1], "Piero Neri", "Esordienti 2013");
            assertRoster(store, false);
            // Token and expiry concatenated to an empty string proves both were blanked to "",
            // since a null would print "null".
            assertEquals("", store.appSessionToken() + store.appSessionExpiresAt());
            assertEquals(other[0] + " " + other[1] + " Piero", store.organizationCode() + " " + store.instructorId()
                    + " " + store.instructorFirstName());
            // Travel rules belong to the device, not to the instructor, so they outlive the
            // change.
            assertEquals("Waze", store.travelMapProvider());
        }
    }

    @Test
    public void travelRulesFallBackToDefaultsForNullsBlanksAndPlaceholders() {
        RosterLocalStore store = start();
        // Read back before anything is saved, these are the values each blank or placeholder field
        // falls back to.
        String defaults = "30|10|App mappe predefinita|Impianto evento, poi sede societa";
        assertEquals(defaults, travel(store));
        store.saveTravelRules("45", "20", "Waze", "Sede societa");
        // Nulls do not keep the previous 45 and 20. Each field returns to its default.
        store.saveTravelRules(null, null, null, null);
        assertEquals(defaults, travel(store));
        // The padded "configurabile" and "Regola societa: da impostare" are treated as unset and
        // read back as the defaults.
        store.saveTravelRules("30", "10", " configurabile ", "Regola societa: da impostare");
        assertEquals(defaults, travel(store));
        // Fields fall back one by one: the blank provider gets its default, while the priority
        // rule is kept and trimmed.
        store.saveTravelRules("30", "10", "   ", " Palestra, poi campo ");
        assertEquals("30|10|App mappe predefinita|Palestra, poi campo", travel(store));
    }

    private static String travel(RosterLocalStore store) {
        // Fixed order: meeting minutes, departure margin, map provider, priority rules.
        return String.join("|", store.travelMeetingMinutes(), store.travelDepartureMarginMinutes(),
                store.travelMapProvider(), store.travelPriorityRules());
    }

    @Test
    public void countsOnlyGrowAndGapsAreSkippedOnLoad() {
        RosterLocalStore store = start();
        // Index 3 first, then 1: the count stays 3, index 2 is a gap.
        store.saveCustomSlot(new Slot("C-3", "Terzo", null, null, null, null, "Extra"), 3);
        store.saveCustomSlot(new Slot("C-1", "Primo", "2025-06-01", "Domenica", "10:00-11:00", "Campo", "Torneo"), 1);
        List<Slot> slots = new ArrayList<>();
        // The load walks indexes 1 to 3 and skips the unwritten index 2, so two slots come back in
        // index order.
        store.loadCustomSlots(slots);
        assertEquals(2, slots.size());
        assertEquals("C-1", slots.get(0).code);
        assertEquals("C-3 Da definire Da definire", slots.get(1).code + " " + slots.get(1).dateLabel + " " + slots.get(1).court);
        // A legacy automatic training and a blank team name are gaps too.
        store.saveTraining(new Training("TR-4", "Partitella", "Giovedi", "17:00-18:00", "Campo", ""), 4);
        // With TR-4 at index 4, the count is 4. Indexes 1 and 3 were never written, and the entry
        // coded AUTO_TRAINING_1 at index 2 is dropped on load, which leaves one training.
        store.saveTraining(new Training("AUTO_TRAINING_1", "Auto", "Lunedi", "17:00-18:00", "Campo", ""), 2);
        List<Training> trainings = new ArrayList<>();
        store.loadTrainings(trainings);
        assertEquals(1, trainings.size());
        assertEquals("TR-4", trainings.get(0).code);
        store.saveCustomTeam(new Team("Esordienti 2013", "Calcio", "", false), 2);
        // A team whose name is only spaces is skipped on load even though it sits at the lower
        // index.
        store.saveCustomTeam(new Team("  ", "Calcio", "", false), 1);
        List<Team> teams = new ArrayList<>();
        store.loadCustomTeams(teams);
        assertEquals(1, teams.size());
        assertEquals("Esordienti 2013", teams.get(0).name);
    }
}
