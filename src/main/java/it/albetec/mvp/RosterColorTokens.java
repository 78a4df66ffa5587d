/*
 * Exposes the app's color palette as int constants, grouped as brand, background, surface, text,
 * border, section, state, action and focus-ring tokens. Most values are taken from the matching
 * RosterColors field, so a color changed there changes here. Five surface and content tokens are
 * fixed literals instead and ignore RosterColors. The class only holds constants and cannot be
 * instantiated.
 */
package it.albetec.mvp;

import it.albetec.ui.RosterColors;

public final class RosterColorTokens {
    private RosterColorTokens() {
    }

    /**
     * Brand tokens map one-to-one onto RosterColors.
     */
    public static final int BRAND_PRIMARY = RosterColors.BRAND_PRIMARY;
    public static final int BRAND_SECONDARY = RosterColors.BRAND_SECONDARY;
    public static final int BRAND_ACCENT = RosterColors.BRAND_ACCENT;
    public static final int BACKGROUND_PRIMARY = RosterColors.BACKGROUND_PRIMARY;
    public static final int BACKGROUND_SECONDARY = RosterColors.BACKGROUND_SECONDARY;
    /**
     * A fixed literal, not read from RosterColors, so it stays the same when that palette changes.
     */
    public static final int SURFACE_PRIMARY = 0xFFFFFFFF;
    public static final int SURFACE_SECONDARY = RosterColors.SURFACE_SECONDARY;
    /**
     * Elevated surfaces share the same literal as SURFACE_PRIMARY.
     */
    public static final int SURFACE_ELEVATED = 0xFFFFFFFF;
    /**
     * Text tokens cover primary, secondary and disabled text.
     */
    public static final int TEXT_PRIMARY = RosterColors.TEXT_PRIMARY;
    public static final int TEXT_SECONDARY = RosterColors.TEXT_SECONDARY;
    public static final int TEXT_DISABLED = RosterColors.TEXT_DISABLED;
    public static final int BORDER_SUBTLE = RosterColors.BORDER_SUBTLE;
    public static final int BORDER_CONTROL = RosterColors.BORDER_CONTROL;
    public static final int DIVIDER = RosterColors.DIVIDER;
    /**
     * Each app section gets a pair: an accent token and a surface token.
     */
    public static final int SECTION_CALLS_ACCENT = RosterColors.SECTION_CALLS_ACCENT;
    public static final int SECTION_CALLS_SURFACE = RosterColors.SECTION_CALLS_SURFACE;
    public static final int SECTION_MANAGEMENT_ACCENT = RosterColors.SECTION_MANAGEMENT_ACCENT;
    public static final int SECTION_MANAGEMENT_SURFACE = RosterColors.SECTION_MANAGEMENT_SURFACE;
    public static final int SECTION_PLAYERS_ACCENT = RosterColors.SECTION_PLAYERS_ACCENT;
    public static final int SECTION_PLAYERS_SURFACE = RosterColors.SECTION_PLAYERS_SURFACE;
    public static final int SECTION_STAFF_ACCENT = RosterColors.SECTION_STAFF_ACCENT;
    public static final int SECTION_STAFF_SURFACE = RosterColors.SECTION_STAFF_SURFACE;
    public static final int SECTION_SPONSORS_ACCENT = RosterColors.SECTION_SPONSORS_ACCENT;
    public static final int SECTION_SPONSORS_SURFACE = RosterColors.SECTION_SPONSORS_SURFACE;
    public static final int SECTION_SETTINGS_ACCENT = RosterColors.SECTION_SETTINGS_ACCENT;
    public static final int SECTION_SETTINGS_SURFACE = RosterColors.SECTION_SETTINGS_SURFACE;
    public static final int SECTION_COMMUNICATIONS_ACCENT =
            RosterColors.SECTION_COMMUNICATIONS_ACCENT;
    public static final int SECTION_COMMUNICATIONS_SURFACE =
            RosterColors.SECTION_COMMUNICATIONS_SURFACE;
    /**
     * State tokens pair a main color with a surface variant for each status.
     */
    public static final int STATE_SUCCESS = RosterColors.STATE_SUCCESS;
    public static final int STATE_SUCCESS_SURFACE = RosterColors.STATE_SUCCESS_SURFACE;
    public static final int STATE_WARNING = RosterColors.STATE_WARNING;
    public static final int STATE_WARNING_SURFACE = RosterColors.STATE_WARNING_SURFACE;
    /**
     * Only warning adds a separate content token beyond its main and surface colors.
     */
    public static final int STATE_WARNING_CONTENT = RosterColors.STATE_WARNING_CONTENT;
    public static final int STATE_ERROR = RosterColors.STATE_ERROR;
    public static final int STATE_ERROR_SURFACE = RosterColors.STATE_ERROR_SURFACE;
    public static final int STATE_INFO = RosterColors.STATE_INFO;
    public static final int STATE_INFO_SURFACE = RosterColors.STATE_INFO_SURFACE;
    public static final int STATE_NEUTRAL = RosterColors.STATE_NEUTRAL;
    public static final int STATE_NEUTRAL_SURFACE = RosterColors.STATE_NEUTRAL_SURFACE;
    public static final int STATE_DISABLED = RosterColors.STATE_DISABLED;
    public static final int STATE_DISABLED_SURFACE = RosterColors.STATE_DISABLED_SURFACE;
    /**
     * Action tokens give each button kind its resting, hover and pressed colors, plus content,
     * border or surface colors as needed.
     */
    public static final int ACTION_PRIMARY = RosterColors.ACTION_PRIMARY;
    public static final int ACTION_PRIMARY_HOVER = RosterColors.ACTION_PRIMARY_HOVER;
    public static final int ACTION_PRIMARY_PRESSED = RosterColors.ACTION_PRIMARY_PRESSED;
    /**
     * Content on primary actions is a fixed literal rather than a RosterColors value.
     */
    public static final int ACTION_PRIMARY_CONTENT = 0xFFFFFFFF;
    public static final int ACTION_SECONDARY_CONTENT = RosterColors.ACTION_SECONDARY_CONTENT;
    public static final int ACTION_SECONDARY_BORDER = RosterColors.ACTION_SECONDARY_BORDER;
    /**
     * The secondary action surface uses the same fixed literal as SURFACE_PRIMARY.
     */
    public static final int ACTION_SECONDARY_SURFACE = 0xFFFFFFFF;
    public static final int ACTION_SECONDARY_HOVER = RosterColors.ACTION_SECONDARY_HOVER;
    public static final int ACTION_SECONDARY_PRESSED = RosterColors.ACTION_SECONDARY_PRESSED;
    public static final int ACTION_TERTIARY_CONTENT = RosterColors.ACTION_TERTIARY_CONTENT;
    public static final int ACTION_TERTIARY_HOVER = RosterColors.ACTION_TERTIARY_HOVER;
    public static final int ACTION_DESTRUCTIVE = RosterColors.ACTION_DESTRUCTIVE;
    public static final int ACTION_DESTRUCTIVE_HOVER = RosterColors.ACTION_DESTRUCTIVE_HOVER;
    public static final int ACTION_DESTRUCTIVE_PRESSED = RosterColors.ACTION_DESTRUCTIVE_PRESSED;
    /**
     * Destructive content also uses the fixed literal, not RosterColors.
     */
    public static final int ACTION_DESTRUCTIVE_CONTENT = 0xFFFFFFFF;
    /**
     * Disabled actions have no hover or pressed variants, only surface, content and border.
     */
    public static final int ACTION_DISABLED_SURFACE = RosterColors.ACTION_DISABLED_SURFACE;
    public static final int ACTION_DISABLED_CONTENT = RosterColors.ACTION_DISABLED_CONTENT;
    public static final int ACTION_DISABLED_BORDER = RosterColors.ACTION_DISABLED_BORDER;
    /**
     * Separate focus-ring colors cover light and dark contexts.
     */
    public static final int FOCUS_RING_LIGHT = RosterColors.FOCUS_RING_LIGHT;
    public static final int FOCUS_RING_DARK = RosterColors.FOCUS_RING_DARK;
}
