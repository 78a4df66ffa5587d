/*
 * Mutable record of one scheduled event, read by ScheduleUtils.isArchivedSlot through dateLabel.
 * The three shorter constructors each delegate to the full one and fill the omitted location, team
 * and note fields with empty strings.
 */
package it.albetec.mvp;

/**
 * code, label and eventType are fixed after construction; the other fields are public and can be
 * reassigned.
 */
public class Slot {
    public final String code;
    public final String label;
    public String dateLabel;
    public String dayLabel;
    public String timeLabel;
    public String court;
    public final String eventType;
    public String latitude;
    public String longitude;
    public String teamId;
    public String teamName;
    public String opponentName;
    public String notes;

    public Slot(String code, String label, String dateLabel, String dayLabel, String timeLabel, String court, String eventType) {
        this(code, label, dateLabel, dayLabel, timeLabel, court, eventType, "", "", "");
    }

    public Slot(String code, String label, String dateLabel, String dayLabel, String timeLabel, String court, String eventType, String latitude, String longitude) {
        this(code, label, dateLabel, dayLabel, timeLabel, court, eventType, latitude, longitude, "");
    }

    public Slot(String code, String label, String dateLabel, String dayLabel, String timeLabel, String court, String eventType, String latitude, String longitude, String teamName) {
        this(code, label, dateLabel, dayLabel, timeLabel, court, eventType, latitude, longitude, "", teamName, "", "");
    }

    /**
     * Only the six optional fields turn null into ""; code, label, date, day, time, court and type
     * are stored as given, null included.
     */
    public Slot(String code, String label, String dateLabel, String dayLabel, String timeLabel, String court, String eventType, String latitude, String longitude, String teamId, String teamName, String opponentName, String notes) {
        this.code = code;
        this.label = label;
        this.dateLabel = dateLabel;
        this.dayLabel = dayLabel;
        this.timeLabel = timeLabel;
        this.court = court;
        this.eventType = eventType;
        this.latitude = latitude == null ? "" : latitude;
        this.longitude = longitude == null ? "" : longitude;
        this.teamId = teamId == null ? "" : teamId;
        this.teamName = teamName == null ? "" : teamName;
        this.opponentName = opponentName == null ? "" : opponentName;
        this.notes = notes == null ? "" : notes;
    }

    /**
     * True only when both coordinates are non-blank; the null checks are still needed because the
     * public fields can be set to null after construction.
     */
    public boolean hasCoordinates() {
        return latitude != null && !latitude.trim().isEmpty() && longitude != null && !longitude.trim().isEmpty();
    }
}
