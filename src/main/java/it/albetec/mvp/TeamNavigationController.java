/*
 * Tracks which screen is active and which primary tab is highlighted, using plain string ids. show
 * and restore normalize their input before setting the active screen and then derive the
 * highlighted tab. HOME, CALENDAR, CALLOUTS, TRAININGS and MENU select themselves, menu
 * sub-screens select MENU, the event form selects CALENDAR, and event detail keeps the current
 * tab. backTarget maps the active screen to its parent and uses the highlighted tab only for event
 * detail.
 */
package it.albetec.mvp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class TeamNavigationController {
    static final String HOME = "HOME";
    static final String MENU = "MENU";
    static final String ONBOARDING = "ONBOARDING";
    static final String TEAM = "TEAM";
    static final String CALENDAR = "CALENDAR";
    static final String CALLOUTS = "CALLOUTS";
    static final String TRAININGS = "TRAININGS";
    static final String GRID = "GRID";
    static final String TRAVEL_RULES = "TRAVEL_RULES";
    static final String EVENT_FORM = "EVENT_FORM";
    static final String EVENT_DETAIL = "EVENT_DETAIL";
    static final String PROFILE_MENU = "PROFILE_MENU";
    static final String INSTRUCTOR_PROFILE = "INSTRUCTOR_PROFILE";
    static final String SETTINGS = "SETTINGS";
    static final String INSTRUCTIONS = "INSTRUCTIONS";

    /**
     * ONBOARDING is left out of this set, so show(ONBOARDING) normalizes to TEAM; only
     * showOnboarding can make it the active screen.
     */
    private static final Set<String> INTERNAL_SCREENS = new HashSet<>(Arrays.asList(
            HOME,
            MENU,
            TEAM,
            CALENDAR,
            CALLOUTS,
            TRAININGS,
            GRID,
            TRAVEL_RULES,
            EVENT_FORM,
            EVENT_DETAIL,
            PROFILE_MENU,
            INSTRUCTOR_PROFILE,
            SETTINGS,
            INSTRUCTIONS
    ));

    private String activeScreen = HOME;
    private String selectedPrimary = HOME;

    String activeScreen() {
        return activeScreen;
    }

    /**
     * For example, with CALLOUTS highlighted, show(EVENT_DETAIL) keeps CALLOUTS, while
     * show("UNKNOWN") opens TEAM and highlights MENU.
     */
    void show(String screen) {
        String normalized = normalize(screen);
        activeScreen = normalized;
        selectedPrimary = selectedPrimaryFor(normalized, selectedPrimary);
    }

    void showOnboarding() {
        activeScreen = ONBOARDING;
        selectedPrimary = HOME;
    }

    /**
     * The saved tab is first limited to one of the five primary ids, so restore(EVENT_DETAIL,
     * "GRID") highlights HOME, and back then returns to HOME.
     */
    void restore(String screen, String primary) {
        String normalizedScreen = normalize(screen);
        activeScreen = normalizedScreen;
        selectedPrimary = selectedPrimaryFor(normalizedScreen, normalizePrimary(primary));
    }

    boolean is(String screen) {
        // The comparison is exact and unnormalized, so callers should pass the constants.
        return activeScreen.equals(screen);
    }

    String selectedPrimary() {
        return selectedPrimary;
    }

    /**
     * "" means there is no in-app back target. That is always the case without an instructor
     * context, and also for HOME and ONBOARDING. Event detail returns to CALLOUTS or CALENDAR when
     * one of them is highlighted; with TRAININGS or MENU highlighted it returns to HOME.
     */
    String backTarget(boolean hasInstructorContext) {
        if (!hasInstructorContext) {
            return "";
        }
        if (MENU.equals(activeScreen)) {
            return HOME;
        }
        if (CALENDAR.equals(activeScreen) || CALLOUTS.equals(activeScreen) || TRAININGS.equals(activeScreen)) {
            return HOME;
        }
        if (TEAM.equals(activeScreen)
                || GRID.equals(activeScreen)
                || TRAVEL_RULES.equals(activeScreen)
                || PROFILE_MENU.equals(activeScreen)
                || INSTRUCTOR_PROFILE.equals(activeScreen)
                || SETTINGS.equals(activeScreen)
                || INSTRUCTIONS.equals(activeScreen)) {
            return MENU;
        }
        if (EVENT_DETAIL.equals(activeScreen)) {
            return CALLOUTS.equals(selectedPrimary) || CALENDAR.equals(selectedPrimary) ? selectedPrimary : HOME;
        }
        if (EVENT_FORM.equals(activeScreen)) {
            return CALENDAR;
        }
        return "";
    }

    private String normalize(String screen) {
        // Null or blank input falls back to HOME, and any id outside the set falls back to TEAM.
        String normalized = screen == null || screen.trim().isEmpty() ? HOME : screen.trim();
        return INTERNAL_SCREENS.contains(normalized) ? normalized : TEAM;
    }

    private String normalizePrimary(String primary) {
        String normalized = primary == null || primary.trim().isEmpty() ? HOME : primary.trim();
        if (HOME.equals(normalized)
                || CALENDAR.equals(normalized)
                || CALLOUTS.equals(normalized)
                || TRAININGS.equals(normalized)
                || MENU.equals(normalized)) {
            return normalized;
        }
        return HOME;
    }

    private String selectedPrimaryFor(String screen, String currentPrimary) {
        if (HOME.equals(screen)
                || CALENDAR.equals(screen)
                || CALLOUTS.equals(screen)
                || TRAININGS.equals(screen)
                || MENU.equals(screen)) {
            return screen;
        }
        if (TEAM.equals(screen)
                || GRID.equals(screen)
                || TRAVEL_RULES.equals(screen)
                || PROFILE_MENU.equals(screen)
                || INSTRUCTOR_PROFILE.equals(screen)
                || SETTINGS.equals(screen)
                || INSTRUCTIONS.equals(screen)) {
            return MENU;
        }
        if (EVENT_DETAIL.equals(screen)) {
            // Event detail keeps whichever tab was highlighted, falling back to CALENDAR only when
            // the current value is blank.
            return currentPrimary == null || currentPrimary.trim().isEmpty() ? CALENDAR : currentPrimary;
        }
        if (EVENT_FORM.equals(screen)) {
            return CALENDAR;
        }
        return currentPrimary == null || currentPrimary.trim().isEmpty() ? HOME : currentPrimary;
    }
}
