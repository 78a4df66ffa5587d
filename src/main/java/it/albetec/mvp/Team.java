/*
 * Immutable team description with a display color. Every constructor ends in the six-argument one.
 * It keeps the given color only when it is a "#RRGGBB" hex string and otherwise picks one from a
 * fixed palette by hashing the name.
 */
package it.albetec.mvp;

public class Team {
    private static final String[] AUTO_COLORS = {
            "#237A57",
            "#27627D",
            "#B8871B",
            "#B94A48",
            "#5B5F97",
            "#2F8F9D",
            "#7A5C23",
            "#3F6F4E"
    };

    public final String id;
    public final String name;
    public final String subtitle;
    public final String details;
    public final boolean enabled;
    public final String colorHex;

    public Team(String name, String subtitle, String details, boolean enabled) {
        this(name, subtitle, details, enabled, automaticColor(name));
    }

    public Team(String name, String subtitle, String details, boolean enabled, String colorHex) {
        this("", name, subtitle, details, enabled, colorHex);
    }

    public Team(String id, String name, String subtitle, String details, boolean enabled, String colorHex) {
        this.id = id == null ? "" : id.trim();
        this.name = name;
        this.subtitle = subtitle;
        this.details = details;
        this.enabled = enabled;
        this.colorHex = isValidColor(colorHex) ? colorHex : automaticColor(name);
    }

    /**
     * Trimming and lowercasing first give "Team A " and "team a" the same color; a null name
     * hashes the empty string, and the absolute hash modulo 8 picks the palette slot.
     */
    public static String automaticColor(String teamName) {
        String normalized = teamName == null ? "" : teamName.trim().toLowerCase();
        int hash = normalized.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative
        if (hash == Integer.MIN_VALUE) hash = 0;
        return AUTO_COLORS[Math.abs(hash) % AUTO_COLORS.length];
    }

    /**
     * Requires exactly six hex digits after "#", in either case; short forms and forms with an
     * alpha channel fail.
     */
    private static boolean isValidColor(String value) {
        return value != null && value.matches("^#[0-9A-Fa-f]{6}$");
    }
}
