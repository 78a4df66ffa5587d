/*
 * Holds one player's identity, team and availability map, and only jerseyNumber can change after
 * construction. The shorter constructors chain into the full one, filling defaults.
 */
package it.albetec.mvp;

import java.util.Map;

public class Player {
    public final int number;
    public int jerseyNumber;
    public final String registrationId;
    public final String displayName;
    public final String teamId;
    public final String teamName;
    public final Map<String, String> availability;

    public Player(int number, String displayName, Map<String, String> availability) {
        // Without a team, the team name defaults to "-".
        this(number, displayName, "-", availability);
    }

    public Player(int number, String displayName, String teamName, Map<String, String> availability) {
        // The registration id defaults to an empty string, and the next constructor adds an empty
        // team id.
        this(number, "", displayName, teamName, availability);
    }

    public Player(
            int number,
            String registrationId,
            String displayName,
            String teamName,
            Map<String, String> availability
    ) {
        this(number, registrationId, displayName, "", teamName, availability);
    }

    public Player(
            int number,
            String registrationId,
            String displayName,
            String teamId,
            String teamName,
            Map<String, String> availability
    ) {
        this.number = number;
        // The jersey number starts equal to number but can be reassigned later, while number stays
        // fixed.
        this.jerseyNumber = number;
        // Null ids become empty strings; displayName, teamName and availability are stored as
        // passed, the map by reference.
        this.registrationId = registrationId == null ? "" : registrationId;
        this.displayName = displayName;
        this.teamId = teamId == null ? "" : teamId;
        this.teamName = teamName;
        this.availability = availability;
    }
}
