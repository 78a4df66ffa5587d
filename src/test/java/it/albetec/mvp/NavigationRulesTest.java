/*
 * Checks the rules of TeamNavigationController and TeamNotificationRouter as plain JUnit tests,
 * with no Android runtime. One controller is shared within each test and driven through show and
 * restore, so every state follows from the calls before it. assertShown checks each resulting
 * state, and the router's results are compared field by field through assertRoute.
 */
package it.albetec.mvp;

import org.junit.Test;

import static it.albetec.mvp.TeamNavigationController.*;
import static org.junit.Assert.assertEquals;

public class NavigationRulesTest {
    private final TeamNavigationController navigation = new TeamNavigationController();

    /**
     * backTarget(false) is expected to be empty on every screen, so each state is checked with
     * both arguments.
     */
    private void assertShown(String screen, String primary, String back) {
        assertEquals(screen, navigation.activeScreen());
        assertEquals(screen, primary, navigation.selectedPrimary());
        assertEquals(screen, back, navigation.backTarget(true));
        assertEquals(screen, "", navigation.backTarget(false));
    }

    @Test
    public void backGoesFromTabsToHomeFromMenuChildrenToMenuAndFromEventsToTheirList() {
        // Tabs select themselves and go back to HOME; Menu's children keep MENU selected and go
        // back to it.
        navigation.show(HOME);
        assertShown(HOME, HOME, "");
        for (String tab : new String[]{CALENDAR, CALLOUTS, TRAININGS, MENU}) {
            navigation.show(tab);
            assertShown(tab, tab, HOME);
        }
        for (String child : new String[]{TEAM, GRID, TRAVEL_RULES, PROFILE_MENU, INSTRUCTOR_PROFILE, SETTINGS, INSTRUCTIONS}) {
            navigation.show(child);
            assertShown(child, MENU, MENU);
        }
        // EVENT_DETAIL keeps its origin as the selected primary, but only CALLOUTS and CALENDAR
        // origins are returned to. HOME and TRAININGS origins go back to HOME, and EVENT_FORM
        // always sits under CALENDAR, even when opened from HOME.
        for (String from : new String[]{CALLOUTS, CALENDAR}) {
            navigation.show(from);
            navigation.show(EVENT_DETAIL);
            assertShown(EVENT_DETAIL, from, from);
        }
        for (String from : new String[]{HOME, TRAININGS}) {
            navigation.show(from);
            navigation.show(EVENT_DETAIL);
            assertShown(EVENT_DETAIL, from, HOME);
        }
        navigation.show(HOME);
        navigation.show(EVENT_FORM);
        assertShown(EVENT_FORM, CALENDAR, CALENDAR);
        // Onboarding selects HOME and offers no back target.
        navigation.showOnboarding();
        assertShown(ONBOARDING, HOME, "");
    }

    @Test
    public void screenNamesAreNormalisedAndRestoreKeepsOnlyPrimaryTabs() {
        navigation.show(CALENDAR);
        // Names are trimmed, and a blank or null name gives HOME. Any other unknown name,
        // including lower-case calendar and ONBOARDING passed to show, gives TEAM under MENU.
        navigation.show("  ");
        assertShown(HOME, HOME, "");
        navigation.show(" CALLOUTS ");
        assertShown(CALLOUTS, CALLOUTS, HOME);
        for (String unknown : new String[]{"calendar", "PLAYERS", ONBOARDING}) {
            navigation.show(unknown);
            assertShown(TEAM, MENU, MENU);
        }
        navigation.show(null);
        assertShown(HOME, HOME, "");

        // restore keeps the origin only when it is a primary tab after trimming; GRID or null
        // falls back to HOME, and a null screen gives HOME whatever the origin.
        navigation.restore(EVENT_DETAIL, " CALLOUTS ");
        assertShown(EVENT_DETAIL, CALLOUTS, CALLOUTS);
        navigation.restore(EVENT_DETAIL, GRID);
        assertShown(EVENT_DETAIL, HOME, HOME);
        navigation.restore(EVENT_DETAIL, null);
        assertShown(EVENT_DETAIL, HOME, HOME);
        navigation.restore(" SETTINGS ", CALENDAR);
        assertShown(SETTINGS, MENU, MENU);
        navigation.restore(null, TRAININGS);
        assertShown(HOME, HOME, "");
    }

    private static void assertRoute(String screen, String code, TeamNotificationRouter.TeamNotificationTarget target) {
        assertEquals(screen, target.screen);
        assertEquals(code, target.eventCode);
        // hasTarget is expected true exactly when the screen is non-empty.
        assertEquals(!screen.isEmpty(), target.hasTarget());
    }

    @Test
    public void notificationsRouteByPriorityTrainingsCalendarEventDetailCallouts() {
        TeamNotificationRouter router = new TeamNotificationRouter();
        // Trainings come first: three true flags, or a training schedule type matched
        // case-insensitively after trimming, route to TRAININGS with no event code even when one
        // is given.
        assertRoute("TRAININGS", "", router.route(true, true, true, "CALLOUT_RESPONSE", "PRESENTE", "EV-1"));
        assertRoute("TRAININGS", "", router.route(false, false, false, " training_schedule_updated ", "", "EV-1"));
        assertRoute("CALENDAR", "EV-1", router.route(true, true, false, "CALLOUT_RESPONSE", "", "EV-1"));
        for (String type : new String[]{"event_schedule_updated", "CALLOUT_CANCELLED"}) {
            assertRoute("CALENDAR", "EV-1", router.route(false, false, false, type, null, " EV-1 "));
        }
        // Each of these final statuses, in any case and with surrounding spaces, routes to
        // CALENDAR; the event code is trimmed but keeps its case, as Ev-7 shows.
        for (String status : new String[]{"presente", "CONFERMATA", " Rifiutata ", "ASSENTE"}) {
            assertRoute("CALENDAR", "Ev-7", router.route(true, false, false, "CALLOUT_RESPONSE", status, "Ev-7"));
        }
        // A pending IN_ATTESA response with a code opens EVENT_DETAIL. With a blank code, or with
        // no type at all, it falls to CALLOUTS without a code.
        assertRoute("EVENT_DETAIL", "Ev-7", router.route(true, false, false, "callout_response", "IN_ATTESA", "Ev-7"));
        assertRoute("CALLOUTS", "", router.route(false, false, false, "CALLOUT_RESPONSE", "IN_ATTESA", "  "));
        assertRoute("CALLOUTS", "", router.route(true, false, false, null, null, null));
        for (String type : new String[]{"CALLOUT_CREATED", "callout_updated"}) {
            assertRoute("CALLOUTS", "EV-2", router.route(false, false, false, type, "", "EV-2"));
        }
        // An unrecognised type routes nowhere, leaving both screen and code empty.
        assertRoute("", "", router.route(false, false, false, "NEWS", "IN_ATTESA", "EV-1"));
    }
}
