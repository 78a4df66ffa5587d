/*
 * Maps a sport and a birth year to an age category name. categoryFor takes the age as the current
 * calendar year minus the birth year. It then walks the chosen sport's thresholds from the
 * youngest upward and returns the first band whose inclusive upper age is reached.
 * generatedTeamName appends the year to that category, and isValidBirthYear checks a typed year
 * before it reaches these rules.
 */
package it.albetec.mvp;

import java.util.Calendar;

public final class SportCategoryRules {
    private SportCategoryRules() {
    }

    /**
     * Builds a new array on each call, so a caller can change it without affecting others; "Altro"
     * has no rule of its own and gets the fallback in categoryFor.
     */
    public static String[] supportedSports() {
        return new String[]{
                "Basket",
                "Calcio",
                "Volley",
                "Baseball",
                "Rugby",
                "Pallanuoto",
                "Altro"
        };
    }

    /**
     * Sport names must match exactly, case included; anything else, "Altro" among them, yields
     * "Anno " followed by the year.
     */
    public static String categoryFor(String sport, int birthYear) {
        if ("Basket".equals(sport)) return basketCategory(birthYear);
        if ("Calcio".equals(sport)) return footballCategory(birthYear);
        if ("Volley".equals(sport)) return volleyCategory(birthYear);
        if ("Baseball".equals(sport)) return baseballCategory(birthYear);
        if ("Rugby".equals(sport)) return rugbyCategory(birthYear);
        if ("Pallanuoto".equals(sport)) return waterPoloCategory(birthYear);
        return "Anno " + birthYear;
    }

    /**
     * For "Calcio" and a player aged 10, the result is "Pulcini " followed by the birth year.
     */
    public static String generatedTeamName(String sport, int birthYear) {
        return categoryFor(sport, birthYear) + " " + birthYear;
    }

    /**
     * Needs exactly four digit characters and a year from 2000 up to the current year.
     */
    public static boolean isValidBirthYear(String value) {
        if (value == null || value.length() != 4 || !isNumeric(value)) return false;
        int year = Integer.parseInt(value);
        return year >= 2000 && year <= currentYear();
    }

    /**
     * Null or empty input is not numeric, and any non-digit, a sign included, fails.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int index = 0; index < value.length(); index++) {
            if (!Character.isDigit(value.charAt(index))) return false;
        }
        return true;
    }

    /**
     * Each band includes its upper age: ages 12 and 13 both give "Under 13", and 14 gives "Under
     * 14".
     */
    private static String basketCategory(int birthYear) {
        int age = ageFromBirthYear(birthYear);
        if (age <= 6) return "Pulcini";
        if (age <= 8) return "Scoiattoli";
        if (age <= 10) return "Aquilotti";
        if (age <= 11) return "Esordienti";
        if (age <= 13) return "Under 13";
        if (age <= 14) return "Under 14";
        if (age <= 15) return "Under 15";
        if (age <= 17) return "Under 17";
        if (age <= 19) return "Under 19";
        return "Senior";
    }

    private static String footballCategory(int birthYear) {
        int age = ageFromBirthYear(birthYear);
        if (age <= 7) return "Piccoli Amici";
        if (age <= 9) return "Primi Calci";
        if (age <= 11) return "Pulcini";
        if (age <= 13) return "Esordienti";
        if (age <= 15) return "Giovanissimi";
        if (age <= 17) return "Allievi";
        if (age <= 19) return "Juniores";
        return "Dilettanti";
    }

    private static String volleyCategory(int birthYear) {
        int age = ageFromBirthYear(birthYear);
        if (age <= 10) return "Minivolley";
        if (age <= 12) return "Under 12";
        if (age <= 13) return "Under 13";
        if (age <= 14) return "Under 14";
        if (age <= 15) return "Under 15";
        if (age <= 16) return "Under 16";
        if (age <= 17) return "Under 17";
        if (age <= 19) return "Under 19";
        return "Serie / Senior";
    }

    /**
     * Bands are wider here than for the other sports: ages 16 to 18 give "Under 18" and 19 to 23
     * give "Under 23".
     */
    private static String baseballCategory(int birthYear) {
        int age = ageFromBirthYear(birthYear);
        if (age <= 12) return "Under 12";
        if (age <= 15) return "Under 15";
        if (age <= 18) return "Under 18";
        if (age <= 23) return "Under 23";
        return "Senior";
    }

    private static String rugbyCategory(int birthYear) {
        int age = ageFromBirthYear(birthYear);
        if (age <= 6) return "Under 6";
        if (age <= 8) return "Under 8";
        if (age <= 10) return "Under 10";
        if (age <= 12) return "Under 12";
        if (age <= 14) return "Under 14";
        if (age <= 16) return "Under 16";
        if (age <= 18) return "Under 18";
        return "Senior";
    }

    /**
     * Ages 19 and 20 give "Under 20"; 21 and older give "Senior".
     */
    private static String waterPoloCategory(int birthYear) {
        int age = ageFromBirthYear(birthYear);
        if (age <= 11) return "Acquagol";
        if (age <= 14) return "Ragazzi";
        if (age <= 16) return "Allievi";
        if (age <= 18) return "Juniores";
        if (age <= 20) return "Under 20";
        return "Senior";
    }

    /**
     * Month and day are ignored, so everyone born in the same year has the same age all calendar
     * year; a future year gives a negative age, which falls into each sport's first band.
     */
    private static int ageFromBirthYear(int birthYear) {
        return currentYear() - birthYear;
    }

    /**
     * The year is read on each call, so categories move up at the turn of the year without a
     * restart.
     */
    private static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
