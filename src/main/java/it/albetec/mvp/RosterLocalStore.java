/*
 * Keeps an instructor's team context, app session token, travel preferences and roster UI state in
 * one SharedPreferences instance, under dotted string keys. Saving instructor context first
 * compares the incoming organization code and instructor id with the stored pair; when they
 * differ, it wipes roster data and the session before writing. Custom slots, trainings and custom
 * teams are stored as "prefix.N.field" entries with a "prefix.count" high-water mark, and the
 * loaders walk indices 1..count, skipping entries that lack required fields. loadState fills the
 * caller's slots, players and callup map in place, and saveState writes them back; every write
 * goes through apply(), so it lands asynchronously.
 */
package it.albetec.mvp;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RosterLocalStore {
    private final SharedPreferences preferences;

    public RosterLocalStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Context exists only when both organization code and instructor id are non-empty; values are
     * not trimmed here, so a stored whitespace-only value still counts as present.
     */
    public boolean hasInstructorContext() {
        return !organizationCode().isEmpty() && !instructorId().isEmpty();
    }

    public String inviteCode() {
        return preferences.getString("team.inviteCode", "");
    }

    public String organizationCode() {
        return preferences.getString("team.organizationCode", "");
    }

    public String organizationName() {
        return preferences.getString("team.organizationName", "");
    }

    public String instructorId() {
        return preferences.getString("team.instructorId", "");
    }

    public String instructorName() {
        return preferences.getString("team.instructorName", "");
    }

    /**
     * Prefers the stored first name; if that is blank, it falls back to the first
     * whitespace-separated word of instructorName. Example: "Anna Maria Rossi" yields "Anna"; an
     * empty name splits to a single empty part, so the result is "".
     */
    public String instructorFirstName() {
        String saved = preferences.getString("team.instructorFirstName", "");
        if (!saved.trim().isEmpty()) {
            return saved;
        }
        String[] parts = instructorName().trim().split("\\s+", 2);
        return parts.length > 0 ? parts[0] : "";
    }

    /**
     * Same fallback as instructorFirstName, but split with limit 2 keeps everything after the
     * first whitespace run: "Anna Maria Rossi" yields "Maria Rossi", and a one-word name yields ""
     * because only one part exists.
     */
    public String instructorLastName() {
        String saved = preferences.getString("team.instructorLastName", "");
        if (!saved.trim().isEmpty()) {
            return saved;
        }
        String[] parts = instructorName().trim().split("\\s+", 2);
        return parts.length > 1 ? parts[1] : "";
    }

    public String instructorPhone() {
        return preferences.getString("team.instructorPhone", "");
    }

    public String instructorEmail() {
        return preferences.getString("team.instructorEmail", "");
    }

    public String instructorTeamName() {
        return preferences.getString("team.instructorTeamName", "");
    }

    public String appSessionToken() {
        return preferences.getString("team.appSession.token", "");
    }

    public String appSessionExpiresAt() {
        return preferences.getString("team.appSession.expiresAt", "");
    }

    /**
     * A null or blank token removes both session keys instead of storing an empty token, so
     * appSessionToken reads back its "" default; a null expiresAt is stored as "".
     */
    public void saveAppSession(String token, String expiresAt) {
        SharedPreferences.Editor editor = preferences.edit();
        if (token == null || token.trim().isEmpty()) {
            editor.remove("team.appSession.token");
            editor.remove("team.appSession.expiresAt");
        } else {
            editor.putString("team.appSession.token", token.trim());
            editor.putString("team.appSession.expiresAt", expiresAt == null ? "" : expiresAt.trim());
        }
        editor.apply();
    }

    public void clearAppSession() {
        preferences.edit()
                .remove("team.appSession.token")
                .remove("team.appSession.expiresAt")
                .apply();
    }

    /**
     * Values are stored as strings. The default "30" applies only when the key was never written:
     * saveTravelRules stores trimmed input as is, so an empty string can come back from here.
     */
    public String travelMeetingMinutes() {
        return preferences.getString("team.travel.meetingMinutes", "30");
    }

    public String travelDepartureMarginMinutes() {
        return preferences.getString("team.travel.departureMarginMinutes", "10");
    }

    /**
     * A blank stored value or the placeholder "Configurabile" (any case) reads as the default
     * label, so the "" that saveTravelRules writes for a null provider still yields the default.
     */
    public String travelMapProvider() {
        String value = preferences.getString("team.travel.mapProvider", "App mappe predefinita");
        if (value == null || value.trim().isEmpty() || "Configurabile".equalsIgnoreCase(value.trim())) {
            return "App mappe predefinita";
        }
        return value.trim();
    }

    /**
     * Same normalization as the map provider: blank text, or any value starting with "Regola
     * societa", reads back as the default rule text.
     */
    public String travelPriorityRules() {
        String value = preferences.getString("team.travel.priorityRules", "Impianto evento, poi sede societa");
        if (value == null || value.trim().isEmpty() || value.trim().startsWith("Regola societa")) {
            return "Impianto evento, poi sede societa";
        }
        return value.trim();
    }

    /**
     * 0 means no sync has been recorded; otherwise it is the wall-clock milliseconds written by
     * saveSyncUpdatedAtNow.
     */
    public long syncUpdatedAt() {
        return preferences.getLong("team.sync.updatedAt", 0L);
    }

    public void saveSyncUpdatedAtNow() {
        preferences.edit().putLong("team.sync.updatedAt", System.currentTimeMillis()).apply();
    }

    /**
     * Null minute values fall back to "30" and "10", while a null provider or null rules are
     * stored as "", which the getters above map back to their defaults.
     */
    public void saveTravelRules(
            String meetingMinutes,
            String departureMarginMinutes,
            String mapProvider,
            String priorityRules
    ) {
        preferences.edit()
                .putString("team.travel.meetingMinutes", meetingMinutes == null ? "30" : meetingMinutes.trim())
                .putString("team.travel.departureMarginMinutes", departureMarginMinutes == null ? "10" : departureMarginMinutes.trim())
                .putString("team.travel.mapProvider", mapProvider == null ? "" : mapProvider.trim())
                .putString("team.travel.priorityRules", priorityRules != null ? priorityRules.trim() : "")
                .apply();
    }

    /**
     * Short form passes empty first name, last name, phone and email, so any previously saved
     * profile fields are overwritten with "" and instructorName stays the only display name
     * source.
     */
    public void saveInstructorContext(
            String inviteCode,
            String organizationCode,
            String organizationName,
            String instructorId,
            String instructorName,
            String teamName
    ) {
        saveInstructorContext(inviteCode, organizationCode, organizationName, instructorId, "", "", "", "", instructorName, teamName);
    }

    public void saveInstructorContext(
            String inviteCode,
            String organizationCode,
            String organizationName,
            String instructorId,
            String firstName,
            String lastName,
            String phone,
            String email,
            String instructorName,
            String teamName
    ) {
        // Only org code and instructor id are null-normalized before the comparison; they are
        // stored untrimmed, while isDifferentInstructorContext uses trim only to test for
        // blankness.
        String safeOrgCode = organizationCode == null ? "" : organizationCode;
        String safeInstructorId = instructorId == null ? "" : instructorId;
        // The check must run before this method's editor writes, because it reads the currently
        // stored pair through organizationCode() and instructorId().
        boolean changedInstructor = isDifferentInstructorContext(safeOrgCode, safeInstructorId);
        if (changedInstructor) {
            // clearRosterData applies its own separate edit; the context writes below go through a
            // second editor.
            clearRosterData();
        }
        String safeFirstName = firstName == null ? "" : firstName.trim();
        String safeLastName = lastName == null ? "" : lastName.trim();
        String safeName = instructorName == null ? "" : instructorName.trim();
        // With no explicit name, the display name becomes "first last" trimmed: first "Anna" with
        // an empty last name gives "Anna", not "Anna ".
        if (safeName.isEmpty()) {
            safeName = (safeFirstName + " " + safeLastName).trim();
        }
        SharedPreferences.Editor editor = preferences.edit()
                .putString("team.inviteCode", inviteCode == null ? "" : inviteCode)
                .putString("team.organizationCode", safeOrgCode)
                .putString("team.organizationName", organizationName == null ? "" : organizationName)
                .putString("team.instructorId", safeInstructorId)
                .putString("team.instructorFirstName", safeFirstName)
                .putString("team.instructorLastName", safeLastName)
                .putString("team.instructorPhone", phone == null ? "" : phone)
                .putString("team.instructorEmail", email == null ? "" : email)
                .putString("team.instructorName", safeName)
                .putString("team.instructorTeamName", teamName == null ? "" : teamName);
        // The session is dropped only on an instructor switch, so a stored token always goes with
        // the organization and instructor pair it was saved under.
        if (changedInstructor) {
            editor.remove("team.appSession.token");
            editor.remove("team.appSession.expiresAt");
        }
        editor.apply();
    }

    /**
     * Removes only keys matched by isRosterDataKey, so instructor context, session, travel rules
     * and sync time survive. The removals are staged in a separate Editor rather than in the map
     * returned by getAll() that is being iterated.
     */
    public void clearRosterData() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (isRosterDataKey(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Updates profile fields only, leaving context and roster data untouched. The display name is
     * always rebuilt from first and last name, unlike saveInstructorContext, which prefers an
     * explicit name.
     */
    public void saveInstructorProfile(String firstName, String lastName, String phone, String email) {
        String safeFirstName = firstName == null ? "" : firstName.trim();
        String safeLastName = lastName == null ? "" : lastName.trim();
        preferences.edit()
                .putString("team.instructorFirstName", safeFirstName)
                .putString("team.instructorLastName", safeLastName)
                .putString("team.instructorPhone", phone == null ? "" : phone)
                .putString("team.instructorEmail", email == null ? "" : email)
                .putString("team.instructorName", (safeFirstName + " " + safeLastName).trim())
                .apply();
    }

    /**
     * Removes every context and session key but keeps travel rules, sync time and roster data;
     * clearRosterData must be called separately to drop those.
     */
    public void clearInstructorContext() {
        preferences.edit()
                .remove("team.inviteCode")
                .remove("team.organizationCode")
                .remove("team.organizationName")
                .remove("team.instructorId")
                .remove("team.instructorFirstName")
                .remove("team.instructorLastName")
                .remove("team.instructorPhone")
                .remove("team.instructorEmail")
                .remove("team.instructorName")
                .remove("team.instructorTeamName")
                .remove("team.appSession.token")
                .remove("team.appSession.expiresAt")
                .apply();
    }

    /**
     * clear() removes every key in this preferences file, including travel rules and the sync
     * timestamp, not just roster or context keys.
     */
    public void clearAll() {
        preferences.edit().clear().apply();
    }

    /**
     * Reads the three UI flags, then applies stored overrides onto the passed objects in place, in
     * this order: slot edits, jersey numbers, then callups. The returned LocalUiState carries only
     * the flags; the mutated slots, players and callupsBySlot are the rest of the result.
     */
    public LocalUiState loadState(
            String defaultSlot,
            boolean defaultCalendarExpanded,
            boolean defaultTrainingsExpanded,
            List<Slot> slots,
            List<Player> players,
            Map<String, Map<Integer, Boolean>> callupsBySlot
    ) {
        String selectedSlot = preferences.getString("selectedSlot", defaultSlot);
        boolean calendarExpanded = preferences.getBoolean("calendarExpanded", defaultCalendarExpanded);
        boolean trainingsExpanded = preferences.getBoolean("trainingsExpanded", defaultTrainingsExpanded);

        for (Slot slot : slots) {
            loadSlotEdit(slot);
        }

        for (Player player : players) {
            // Player.number is the key identity and jerseyNumber the stored value; with no stored
            // key, the current jerseyNumber is kept.
            player.jerseyNumber = preferences.getInt(jerseyKey(player.number), player.jerseyNumber);
        }

        // Adds a map for any slot that lacks one, so every listed slot ends up in callupsBySlot.
        // Each player's entry is then overwritten with the stored flag or false. Example: slot
        // "S1", players 7 and 9, only "callup.S1.7"=true stored gives {7=true, 9=false}.
        for (Slot slot : slots) {
            Map<Integer, Boolean> slotCallups = callupsBySlot.get(slot.code);
            if (slotCallups == null) {
                slotCallups = new LinkedHashMap<>();
                callupsBySlot.put(slot.code, slotCallups);
            }
            for (Player player : players) {
                slotCallups.put(player.number, preferences.getBoolean(callupKey(slot.code, player.number), false));
            }
        }
        return new LocalUiState(selectedSlot, calendarExpanded, trainingsExpanded);
    }

    /**
     * Mirrors loadState for UI flags, jerseys and callups only; slot edits and the indexed
     * collections are saved by their own methods.
     */
    public void saveState(
            String selectedSlot,
            boolean calendarExpanded,
            boolean trainingsExpanded,
            List<Slot> slots,
            List<Player> players,
            Map<String, Map<Integer, Boolean>> callupsBySlot
    ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selectedSlot", selectedSlot);
        editor.putBoolean("calendarExpanded", calendarExpanded);
        editor.putBoolean("trainingsExpanded", trainingsExpanded);

        for (Player player : players) {
            editor.putInt(jerseyKey(player.number), player.jerseyNumber);
        }

        for (Slot slot : slots) {
            Map<Integer, Boolean> slotCallups = callupsBySlot.get(slot.code);
            for (Player player : players) {
                // A missing slot map or a missing or null player entry writes false, so every
                // slot-player pair gets an explicit key that loadState reads back.
                boolean selected = slotCallups != null && Boolean.TRUE.equals(slotCallups.get(player.number));
                editor.putBoolean(callupKey(slot.code, player.number), selected);
            }
        }
        editor.apply();
    }

    /**
     * Indices are 1-based up to "customSlots.count". An index without a code or label is skipped,
     * so gaps left by sparse saveCustomSlot indices load as nothing. Other fields default to "Da
     * definire", "Extra" or "", and loaded slots are appended to the caller's list.
     */
    public void loadCustomSlots(List<Slot> slots) {
        int count = preferences.getInt("customSlots.count", 0);
        for (int i = 1; i <= count; i++) {
            String code = preferences.getString(customSlotKey(i, "code"), null);
            String label = preferences.getString(customSlotKey(i, "label"), null);
            if (code == null || label == null) {
                continue;
            }
            String dateLabel = preferences.getString(customSlotKey(i, "date"), "Da definire");
            String dayLabel = preferences.getString(customSlotKey(i, "day"), "Da definire");
            String timeLabel = preferences.getString(customSlotKey(i, "time"), "Da definire");
            String court = preferences.getString(customSlotKey(i, "court"), "Da definire");
            String eventType = preferences.getString(customSlotKey(i, "type"), "Extra");
            String latitude = preferences.getString(customSlotKey(i, "latitude"), "");
            String longitude = preferences.getString(customSlotKey(i, "longitude"), "");
            String teamId = preferences.getString(customSlotKey(i, "teamId"), "");
            String teamName = preferences.getString(customSlotKey(i, "teamName"), "");
            String opponentName = preferences.getString(customSlotKey(i, "opponentName"), "");
            String notes = preferences.getString(customSlotKey(i, "notes"), "");
            slots.add(new Slot(
                    code,
                    label,
                    dateLabel,
                    dayLabel,
                    timeLabel,
                    court,
                    eventType,
                    latitude,
                    longitude,
                    teamId,
                    teamName,
                    opponentName,
                    notes
            ));
        }
    }

    /**
     * Same 1-based walk over "trainings.count". Entries whose code starts with "AUTO_TRAINING_"
     * are also skipped; they stay in storage but never load.
     */
    public void loadTrainings(List<Training> trainings) {
        int count = preferences.getInt("trainings.count", 0);
        for (int i = 1; i <= count; i++) {
            String code = preferences.getString(trainingKey(i, "code"), null);
            String title = preferences.getString(trainingKey(i, "title"), null);
            if (code == null || title == null || isLegacyAutoTraining(code)) {
                continue;
            }
            trainings.add(new Training(
                    code,
                    title,
                    preferences.getString(trainingKey(i, "day"), "Da definire"),
                    preferences.getString(trainingKey(i, "time"), "Da definire"),
                    preferences.getString(trainingKey(i, "place"), "Da definire"),
                    preferences.getString(trainingKey(i, "notes"), ""),
                    preferences.getString(trainingKey(i, "teamName"), "")
            ));
        }
    }

    /**
     * A team needs only a non-blank name. enabled defaults to false, and a missing color is
     * derived from the name with Team.automaticColor.
     */
    public void loadCustomTeams(List<Team> teams) {
        int count = preferences.getInt("customTeams.count", 0);
        for (int i = 1; i <= count; i++) {
            String name = preferences.getString(customTeamKey(i, "name"), null);
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            String subtitle = preferences.getString(customTeamKey(i, "subtitle"), "Squadra");
            String details = preferences.getString(customTeamKey(i, "details"), "0 giocatori - nessuna partita");
            boolean enabled = preferences.getBoolean(customTeamKey(i, "enabled"), false);
            String colorHex = preferences.getString(customTeamKey(i, "colorHex"), Team.automaticColor(name));
            teams.add(new Team(name, subtitle, details, enabled, colorHex));
        }
    }

    /**
     * index is 1-based to match loadCustomSlots. The count becomes max(count, index): saving index
     * 5 into an empty store sets count 5, and indices 1–4 are skipped on load until they are
     * written. Every field at that index is overwritten.
     */
    public void saveCustomSlot(Slot slot, int index) {
        SharedPreferences.Editor editor = preferences.edit();
        int currentCount = preferences.getInt("customSlots.count", 0);
        editor.putInt("customSlots.count", Math.max(currentCount, index));
        editor.putString(customSlotKey(index, "code"), slot.code);
        editor.putString(customSlotKey(index, "label"), slot.label);
        editor.putString(customSlotKey(index, "date"), slot.dateLabel);
        editor.putString(customSlotKey(index, "day"), slot.dayLabel);
        editor.putString(customSlotKey(index, "time"), slot.timeLabel);
        editor.putString(customSlotKey(index, "court"), slot.court);
        editor.putString(customSlotKey(index, "latitude"), slot.latitude);
        editor.putString(customSlotKey(index, "longitude"), slot.longitude);
        editor.putString(customSlotKey(index, "teamId"), slot.teamId);
        editor.putString(customSlotKey(index, "teamName"), slot.teamName);
        editor.putString(customSlotKey(index, "opponentName"), slot.opponentName);
        editor.putString(customSlotKey(index, "notes"), slot.notes);
        editor.putString(customSlotKey(index, "type"), slot.eventType);
        editor.apply();
    }

    /**
     * Overrides are keyed by slot code rather than list index and cover every field except code,
     * label and event type; loadState applies them through loadSlotEdit.
     */
    public void saveSlotEdit(Slot slot) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(slotEditKey(slot.code, "date"), slot.dateLabel);
        editor.putString(slotEditKey(slot.code, "day"), slot.dayLabel);
        editor.putString(slotEditKey(slot.code, "time"), slot.timeLabel);
        editor.putString(slotEditKey(slot.code, "court"), slot.court);
        editor.putString(slotEditKey(slot.code, "latitude"), slot.latitude);
        editor.putString(slotEditKey(slot.code, "longitude"), slot.longitude);
        editor.putString(slotEditKey(slot.code, "teamId"), slot.teamId);
        editor.putString(slotEditKey(slot.code, "teamName"), slot.teamName);
        editor.putString(slotEditKey(slot.code, "opponentName"), slot.opponentName);
        editor.putString(slotEditKey(slot.code, "notes"), slot.notes);
        editor.apply();
    }

    /**
     * Uses the same 1-based index and max-count rule as saveCustomSlot.
     */
    public void saveTraining(Training training, int index) {
        SharedPreferences.Editor editor = preferences.edit();
        int currentCount = preferences.getInt("trainings.count", 0);
        editor.putInt("trainings.count", Math.max(currentCount, index));
        editor.putString(trainingKey(index, "code"), training.code);
        editor.putString(trainingKey(index, "title"), training.title);
        editor.putString(trainingKey(index, "day"), training.dayLabel);
        editor.putString(trainingKey(index, "time"), training.timeLabel);
        editor.putString(trainingKey(index, "place"), training.place);
        editor.putString(trainingKey(index, "notes"), training.notes);
        editor.putString(trainingKey(index, "teamName"), training.teamName);
        editor.apply();
    }

    private boolean isLegacyAutoTraining(String code) {
        return code != null && code.startsWith("AUTO_TRAINING_");
    }

    /**
     * Uses the same count rule. The color is stored as given, so loadCustomTeams computes an
     * automatic color only when this key is absent.
     */
    public void saveCustomTeam(Team team, int index) {
        SharedPreferences.Editor editor = preferences.edit();
        int currentCount = preferences.getInt("customTeams.count", 0);
        editor.putInt("customTeams.count", Math.max(currentCount, index));
        editor.putString(customTeamKey(index, "name"), team.name);
        editor.putString(customTeamKey(index, "subtitle"), team.subtitle);
        editor.putString(customTeamKey(index, "details"), team.details);
        editor.putBoolean(customTeamKey(index, "enabled"), team.enabled);
        editor.putString(customTeamKey(index, "colorHex"), team.colorHex);
        editor.apply();
    }

    /**
     * Each field keeps its current value when no override key exists for this slot code.
     */
    private void loadSlotEdit(Slot slot) {
        slot.dateLabel = preferences.getString(slotEditKey(slot.code, "date"), slot.dateLabel);
        slot.dayLabel = preferences.getString(slotEditKey(slot.code, "day"), slot.dayLabel);
        slot.timeLabel = preferences.getString(slotEditKey(slot.code, "time"), slot.timeLabel);
        slot.court = preferences.getString(slotEditKey(slot.code, "court"), slot.court);
        slot.latitude = preferences.getString(slotEditKey(slot.code, "latitude"), slot.latitude);
        slot.longitude = preferences.getString(slotEditKey(slot.code, "longitude"), slot.longitude);
        slot.teamId = preferences.getString(slotEditKey(slot.code, "teamId"), slot.teamId);
        slot.teamName = preferences.getString(slotEditKey(slot.code, "teamName"), slot.teamName);
        slot.opponentName = preferences.getString(slotEditKey(slot.code, "opponentName"), slot.opponentName);
        slot.notes = preferences.getString(slotEditKey(slot.code, "notes"), slot.notes);
    }

    /**
     * Example: index 3 and "label" give "customSlots.3.label"; isRosterDataKey matches the
     * "customSlots." prefix.
     */
    private String customSlotKey(int index, String field) {
        return "customSlots." + index + "." + field;
    }

    /**
     * Example: "S1" and "date" give "slotEdit.S1.date". Keys are only built and looked up, never
     * parsed, so dots inside a slot code are harmless.
     */
    private String slotEditKey(String slotCode, String field) {
        return "slotEdit." + slotCode + "." + field;
    }

    private String trainingKey(int index, String field) {
        return "trainings." + index + "." + field;
    }

    private String customTeamKey(int index, String field) {
        return "customTeams." + index + "." + field;
    }

    /**
     * The ".jersey" suffix is what isRosterDataKey checks alongside the "player." prefix.
     */
    private String jerseyKey(int playerNumber) {
        return "player." + playerNumber + ".jersey";
    }

    /**
     * Example: slot "S1" and player 7 give "callup.S1.7".
     */
    private String callupKey(String slotCode, int playerNumber) {
        return "callup." + slotCode + "." + playerNumber;
    }

    /**
     * True only when both incoming values are non-blank, something is already stored, and either
     * value differs. First setup with nothing stored, or blank input, never counts as a switch, so
     * neither wipes roster data. Example: stored ("ORG1", "42") and incoming ("ORG1", "43") gives
     * true.
     */
    private boolean isDifferentInstructorContext(String organizationCode, String instructorId) {
        if (organizationCode.trim().isEmpty() || instructorId.trim().isEmpty()) {
            return false;
        }
        String savedOrganizationCode = organizationCode();
        String savedInstructorId = instructorId();
        if (savedOrganizationCode.isEmpty() && savedInstructorId.isEmpty()) {
            return false;
        }
        return !organizationCode.equals(savedOrganizationCode) || !instructorId.equals(savedInstructorId);
    }

    /**
     * Must cover every key the roster methods write: the three UI flags, the indexed prefixes
     * including their ".count" keys, slot edits, callups and "player.N.jersey".
     * "trainingsExpanded" is listed on its own because it does not start with "trainings.".
     */
    private boolean isRosterDataKey(String key) {
        return "selectedSlot".equals(key)
                || "calendarExpanded".equals(key)
                || "trainingsExpanded".equals(key)
                || key.startsWith("customSlots.")
                || key.startsWith("customTeams.")
                || key.startsWith("trainings.")
                || key.startsWith("slotEdit.")
                || key.startsWith("callup.")
                || (key.startsWith("player.") && key.endsWith(".jersey"));
    }
}
