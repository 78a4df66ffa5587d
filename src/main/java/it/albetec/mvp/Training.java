/*
 * Immutable description of one training session; only teamName is normalized, null becoming empty
 * and the value trimmed, while the other fields are stored as given and may be null.
 */
package it.albetec.mvp;

public class Training {
    public final String code;
    public final String title;
    public final String dayLabel;
    public final String timeLabel;
    public final String place;
    public final String notes;
    public final String teamName;

    public Training(String code, String title, String dayLabel, String timeLabel, String place, String notes) {
        // Delegates with an empty team name.
        this(code, title, dayLabel, timeLabel, place, notes, "");
    }

    public Training(String code, String title, String dayLabel, String timeLabel, String place, String notes, String teamName) {
        this.code = code;
        this.title = title;
        this.dayLabel = dayLabel;
        this.timeLabel = timeLabel;
        this.place = place;
        this.notes = notes;
        this.teamName = teamName == null ? "" : teamName.trim();
    }
}
