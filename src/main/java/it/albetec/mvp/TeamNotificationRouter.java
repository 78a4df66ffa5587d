/*
 * Turns a push notification's open flags, type, response status and event code into a screen to
 * open plus an optional event code. The rules are checked in a fixed priority: trainings, then
 * calendar (including final response statuses), then event detail for a response that has a code,
 * then callouts, and otherwise no target. Type and status are trimmed and upper-cased before
 * comparison; the event code is only trimmed.
 */
package it.albetec.mvp;

import java.util.Locale;

final class TeamNotificationRouter {
    static final String TARGET_NONE = "";
    static final String TARGET_CALLOUTS = "CALLOUTS";
    static final String TARGET_CALENDAR = "CALENDAR";
    static final String TARGET_TRAININGS = "TRAININGS";
    static final String TARGET_EVENT_DETAIL = "EVENT_DETAIL";

    /**
     * Nulls become empty strings, and hasTarget is false exactly when the screen is TARGET_NONE.
     */
    static final class TeamNotificationTarget {
        final String screen;
        final String eventCode;

        TeamNotificationTarget(String screen, String eventCode) {
            this.screen = screen == null ? TARGET_NONE : screen;
            this.eventCode = eventCode == null ? "" : eventCode;
        }

        boolean hasTarget() {
            return !screen.isEmpty();
        }
    }

    TeamNotificationTarget route(
            boolean openCallup,
            boolean openCalendar,
            boolean openTrainings,
            String type,
            String responseStatus,
            String eventCode
    ) {
        String cleanType = clean(type).toUpperCase(Locale.ROOT);
        String cleanStatus = clean(responseStatus).toUpperCase(Locale.ROOT);
        String cleanEventCode = clean(eventCode);
        // Order decides the result: type "callout_response" with status "presente" and code "E1"
        // goes to CALENDAR with E1, because the final-status check comes before the event-detail
        // rule.
        if (openTrainings
                || "TRAINING_SCHEDULE_UPDATED".equals(cleanType)) {
            return new TeamNotificationTarget(TARGET_TRAININGS, "");
        }
        if (openCalendar
                || "EVENT_SCHEDULE_UPDATED".equals(cleanType)
                || "CALLOUT_CANCELLED".equals(cleanType)
                || isFinalStatus(cleanStatus)) {
            return new TeamNotificationTarget(TARGET_CALENDAR, cleanEventCode);
        }
        // A response without an event code skips this rule and reaches CALLOUTS below with an
        // empty code.
        if ("CALLOUT_RESPONSE".equals(cleanType) && !cleanEventCode.isEmpty()) {
            return new TeamNotificationTarget(TARGET_EVENT_DETAIL, cleanEventCode);
        }
        if (openCallup
                || "CALLOUT_RESPONSE".equals(cleanType)
                || "CALLOUT_CREATED".equals(cleanType)
                || "CALLOUT_UPDATED".equals(cleanType)) {
            return new TeamNotificationTarget(TARGET_CALLOUTS, cleanEventCode);
        }
        return new TeamNotificationTarget(TARGET_NONE, "");
    }

    /**
     * Expects the status already upper-cased by route, so lower-case input still matches.
     */
    private boolean isFinalStatus(String responseStatus) {
        return "PRESENTE".equals(responseStatus)
                || "CONFERMATA".equals(responseStatus)
                || "RIFIUTATA".equals(responseStatus)
                || "ASSENTE".equals(responseStatus);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
