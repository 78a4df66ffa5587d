/*
 * Plain JUnit tests, without Robolectric, for pure rules. They cover event-date validation and
 * archiving, clock arithmetic that wraps at midnight, championship rounds and event-type mapping
 * in ScheduleUtils. They also cover SportCategoryRules age brackets and birth years, Team colours,
 * TeamVenue labels and Slot coordinates. Age-based expectations are built from YEAR, so they hold
 * whatever year the suite runs in.
 */
package it.albetec.mvp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

import static it.albetec.mvp.ScheduleUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest {
    /**
     * Captured once from the default calendar. Birth years below are written as YEAR minus an age.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private static boolean archived(String date) {
        // Only the date varies, and the other slot fields are fixed.
        return isArchivedSlot(new Slot("EV", "Partita", date, "", "10:00-11:00", "Campo", "Campionato"));
    }

    @Test
    public void eventDatesAreStrictAndOnlyPastDaysAreArchived() {
        // 2024 is a leap year, so 29 February is valid. The loop rejects the same day in 2023, 31
        // April, month 13, a day-first format, placeholder text, blank and null.
        assertTrue(isValidEventDate("2024-02-29"));
        for (String bad : new String[]{"2023-02-29", "2025-04-31", "2025-13-01", "01/03/2025", "Da definire", " ", null}) {
            assertFalse(bad, isValidEventDate(bad));
        }
        assertEquals("Giovedi", dayLabelFromDate("2024-02-29"));
        // An impossible date gives the placeholder rather than a rolled-over weekday.
        assertEquals("Da definire", dayLabelFromDate("2025-02-30"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
        Calendar day = Calendar.getInstance();
        // Today, formatted as yyyy-MM-dd, is not archived, while yesterday is. An unparsable date
        // is never archived.
        assertFalse(archived(format.format(day.getTime())));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(archived(format.format(day.getTime())));
        assertFalse(archived("Da definire"));
    }

    @Test
    public void timesWrapAroundMidnightBothWays() {
        // Adding 60 minutes to 23:30 crosses midnight and prints 00:30. A one-digit hour such as
        // 9:05 is read and printed zero-padded.
        assertEquals("23:30-00:30", timeRange("23:30", 60));
        assertEquals("09:05-10:35", timeRange("9:05", 90));
        assertEquals("01:00", addMinutesToTime("23:00", 120));
        assertEquals("23:45", addMinutesToTime("00:15", -30));
        // Minus 26 hours is -1560 minutes. Wrapped by a day (2880 - 1560 = 1320 minutes) that
        // gives 22:00.
        assertEquals("22:00", addMinutesToTime("00:00", -26 * 60));
        assertEquals("18:30", startTimeFromRange(" 18:30 - 20:00"));
        // Without a dash the input falls back to 10:00, and null does the same. Spaces around the
        // start time are trimmed.
        assertEquals("10:00", startTimeFromRange("18:30"));
        assertEquals("10:00", startTimeFromRange(null));
    }

    @Test
    public void championshipRoundsAndEventTypesFollowTheirOrder() {
        // One and two teams give 1 round, and seven and eight teams both give 7. In these cases an
        // odd count gives that many rounds and an even count gives one fewer.
        assertEquals("1 1 7 7", championshipRoundsFromTeams(1) + " " + championshipRoundsFromTeams(2) + " "
                + championshipRoundsFromTeams(7) + " " + championshipRoundsFromTeams(8));
        // Each combined choice maps to one type. "Altro" maps to Extra, and an unknown choice,
        // including lowercase "torneo", falls back to Campionato.
        assertEquals("Torneo", eventTypeFromChoice("Amichevole / Torneo"));
        assertEquals("Amichevole", eventTypeFromChoice("Amichevole o Visita medica"));
        assertEquals("Visita medica", eventTypeFromChoice("Visita medica"));
        assertEquals("Extra", eventTypeFromChoice("Altro"));
        assertEquals("Campionato", eventTypeFromChoice(""));
        assertEquals("Campionato", eventTypeFromChoice("torneo"));
    }

    /** Per sport: "maxAge name" for each bracket, youngest first, then the open-ended last one. */
    private static final String[] BRACKETS = {
            "Basket,6 Pulcini,8 Scoiattoli,10 Aquilotti,11 Esordienti,13 Under 13,14 Under 14,15 Under 15,17 Under 17,19 Under 19,Senior",
            "Calcio,7 Piccoli Amici,9 Primi Calci,11 Pulcini,13 Esordienti,15 Giovanissimi,17 Allievi,19 Juniores,Dilettanti",
            "Volley,10 Minivolley,12 Under 12,13 Under 13,14 Under 14,15 Under 15,16 Under 16,17 Under 17,19 Under 19,Serie / Senior",
            "Baseball,12 Under 12,15 Under 15,18 Under 18,23 Under 23,Senior",
            "Rugby,6 Under 6,8 Under 8,10 Under 10,12 Under 12,14 Under 14,16 Under 16,18 Under 18,Senior",
            "Pallanuoto,11 Acquagol,14 Ragazzi,16 Allievi,18 Juniores,20 Under 20,Senior",
    };

    @Test
    public void categoryBracketsHoldFromTheirLowerToTheirUpperBound() {
        // Each bracket is checked at both ends, for children aged lowest and max. For Calcio that
        // gives ages 0–7 Piccoli Amici, then 8–9 Primi Calci, and so on.
        for (String line : BRACKETS) {
            String[] row = line.split(",");
            String sport = row[0];
            int lowest = 0;
            for (int i = 1; i < row.length; i++) {
                boolean last = i == row.length - 1;
                int space = row[i].indexOf(' ');
                // The last entry has no age prefix, so its whole text is the name and 60 serves as
                // its upper age.
                int max = last ? 60 : Integer.parseInt(row[i].substring(0, space));
                String name = last ? row[i] : row[i].substring(space + 1);
                assertEquals(sport + " " + lowest, name, SportCategoryRules.categoryFor(sport, YEAR - lowest));
                assertEquals(sport + " " + max, name, SportCategoryRules.categoryFor(sport, YEAR - max));
                // The next bracket starts one year above this one's upper age, so the ranges leave
                // no gaps.
                lowest = max + 1;
            }
            // A future birth year lands in the youngest bracket.
            assertEquals(SportCategoryRules.categoryFor(sport, YEAR), SportCategoryRules.categoryFor(sport, YEAR + 1));
        }
        // The generated name is the category plus the birth year. A child born ten years ago falls
        // in Calcio's 10–11 Pulcini bracket, and an unknown sport repeats the year after "Anno
        // 2015".
        assertEquals("Pulcini " + (YEAR - 10), SportCategoryRules.generatedTeamName("Calcio", YEAR - 10));
        assertEquals("Anno 2015 2015", SportCategoryRules.generatedTeamName("Altro", 2015));
        // Sport names match case-sensitively. Lowercase "calcio" and null both fall back to "Anno
        // " plus the year.
        assertEquals("Anno 2015", SportCategoryRules.categoryFor("calcio", 2015));
        assertEquals("Anno 2015", SportCategoryRules.categoryFor(null, 2015));
    }

    @Test
    public void birthYearsNeedFourDigitsFrom2000ToThisYear() {
        for (String good : new String[]{"2000", String.valueOf(YEAR), "\u0662\u0660\u0661\u0660"}) {
            assertTrue(good, SportCategoryRules.isValidBirthYear(good));
        }
        // Rejected: before 2000, next year, five digits even when the value is in range, a letter,
        // empty and null.
        for (String bad : new String[]{"1999", String.valueOf(YEAR + 1), "02010", "201a", "", null}) {
            assertFalse(bad, SportCategoryRules.isValidBirthYear(bad));
        }
    }

    @Test
    public void teamColoursComeFromTheNormalisedNameUnlessAValidHexIsGiven() {
        // The colour depends only on the trimmed, case-folded name, so both spellings agree. Null
        // and blank share one default.
        assertEquals("#7A5C23", Team.automaticColor("Pulcini 2015"));
        assertEquals("#7A5C23", Team.automaticColor("  PULCINI 2015 "));
        assertEquals("#237A57", Team.automaticColor(null));
        assertEquals("#237A57", Team.automaticColor(" "));
        // A well-formed #RRGGBB is kept with its letter case. Five digits, a missing hash, non-hex
        // letters or null give the name's automatic colour.
        assertEquals("#aBc123", new Team("Pulcini 2015", "", "", true, "#aBc123").colorHex);
        for (String invalid : new String[]{"#12345", "123456", "#GGGGGG", null}) {
            assertEquals("#7A5C23", new Team("Pulcini 2015", "", "", true, invalid).colorHex);
        }
    }

    @Test
    public void venueLabelsFallBackToTheClubSiteAndAvoidRepeats() {
        TeamVenue named = new TeamVenue("V1", " Palestra ", " Via Roma 5 ", "43.7", "10.4", false);
        // Name and address are trimmed and joined with " - ". optionLabel shows the name alone and
        // searchText the address.
        assertEquals("Palestra - Via Roma 5|Palestra|Via Roma 5", named.label() + "|" + named.optionLabel() + "|" + named.searchText());
        // An address equal to the name, ignoring case, is not repeated.
        assertEquals("Stadio", new TeamVenue("V2", "Stadio", "STADIO", "", "", false).label());
        TeamVenue club = new TeamVenue(null, null, "Via Arno 1", null, null, true);
        // A club-site venue (last argument true) without a name is labelled "Sede societa", and
        // optionLabel falls back to the address.
        assertEquals("Sede societa - Via Arno 1|Via Arno 1", club.label() + "|" + club.optionLabel());
        TeamVenue bare = new TeamVenue("", "  ", "", "", "", true);
        // With every field blank, all three texts become "Sede societa".
        assertEquals("Sede societa|Sede societa|Sede societa", bare.label() + "|" + bare.optionLabel() + "|" + bare.searchText());
    }

    @Test
    public void slotsHaveCoordinatesOnlyWithBothNonBlank() {
        Slot slot = new Slot("EV", "Partita", "", "", "", "", "Campionato", "43.7", "10.4");
        assertTrue(slot.hasCoordinates());
        // A longitude of only spaces counts as missing, and so does a null latitude.
        slot.longitude = "  ";
        assertFalse(slot.hasCoordinates());
        slot.longitude = "10.4";
        slot.latitude = null;
        assertFalse(slot.hasCoordinates());
    }
}
