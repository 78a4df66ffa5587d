/*
 * Holds the app's fixed palette as packed ARGB ints built with Color.rgb, so every rgb entry is
 * fully opaque, grouped by role into brand, background, text, border, per-section, state, action
 * and focus-ring colors that RosterUi, RosterInlineMessage and RosterNavigationRail read directly.
 */
package it.albetec.ui;

import android.graphics.Color;

public final class RosterColors {
    /**
     * Private constructor: the class only carries static colors and cannot be instantiated from
     * outside.
     */
    private RosterColors() {}

    public static final int BRAND_PRIMARY = Color.rgb(11, 42, 60);
    /**
     * ACTION_PRIMARY and ACTION_SECONDARY_CONTENT repeat this value as their own literals rather
     * than referring to it, so changing the brand blue here does not recolor buttons.
     */
    public static final int BRAND_SECONDARY = Color.rgb(21, 101, 192);
    public static final int BRAND_ACCENT = Color.rgb(245, 124, 0);

    public static final int BACKGROUND_PRIMARY = Color.rgb(245, 247, 250);
    /**
     * RosterNavigationRail fills the selected item with this color.
     */
    public static final int BACKGROUND_SECONDARY = Color.rgb(238, 242, 246);
    /**
     * The rail uses SURFACE_PRIMARY as both fill and stroke for unselected items, so they blend
     * into the rail itself.
     */
    public static final int SURFACE_PRIMARY = Color.WHITE;
    public static final int SURFACE_SECONDARY = Color.rgb(248, 250, 252);
    public static final int SURFACE_ELEVATED = Color.WHITE;

    public static final int TEXT_PRIMARY = Color.rgb(23, 33, 43);
    public static final int TEXT_SECONDARY = Color.rgb(91, 102, 112);
    /**
     * Same value as ACTION_DISABLED_CONTENT, but held as a separate literal, so the two must be
     * kept in step by hand if they should match.
     */
    public static final int TEXT_DISABLED = Color.rgb(82, 96, 109);

    public static final int BORDER_SUBTLE = Color.rgb(215, 222, 229);
    /**
     * Same value as STATE_DISABLED, again as an independent literal.
     */
    public static final int BORDER_CONTROL = Color.rgb(122, 135, 148);
    public static final int DIVIDER = Color.rgb(228, 233, 238);

    public static final int SECTION_CALLS_ACCENT = Color.rgb(168, 86, 42);
    public static final int SECTION_CALLS_SURFACE = Color.rgb(247, 232, 223);
    public static final int SECTION_MANAGEMENT_ACCENT = Color.rgb(85, 122, 149);
    public static final int SECTION_MANAGEMENT_SURFACE = Color.rgb(234, 240, 244);
    public static final int SECTION_PLAYERS_ACCENT = Color.rgb(61, 116, 120);
    public static final int SECTION_PLAYERS_SURFACE = Color.rgb(232, 242, 242);
    public static final int SECTION_STAFF_ACCENT = Color.rgb(120, 106, 155);
    public static final int SECTION_STAFF_SURFACE = Color.rgb(240, 237, 245);
    public static final int SECTION_SPONSORS_ACCENT = Color.rgb(134, 103, 38);
    public static final int SECTION_SPONSORS_SURFACE = Color.rgb(244, 239, 227);
    /**
     * The settings pair repeats the sponsors values exactly, so those two sections look identical
     * until one pair is changed.
     */
    public static final int SECTION_SETTINGS_ACCENT = Color.rgb(134, 103, 38);
    public static final int SECTION_SETTINGS_SURFACE = Color.rgb(244, 239, 227);
    public static final int SECTION_COMMUNICATIONS_ACCENT = Color.rgb(62, 117, 134);
    public static final int SECTION_COMMUNICATIONS_SURFACE = Color.rgb(232, 241, 244);

    /**
     * RosterInlineMessage uses each plain STATE_ color for the outline and icon tint and the
     * matching _SURFACE as the fill; for warnings it uses STATE_WARNING_CONTENT, not
     * STATE_WARNING, for outline, icon and text.
     */
    public static final int STATE_SUCCESS = Color.rgb(24, 121, 78);
    public static final int STATE_SUCCESS_SURFACE = Color.rgb(232, 245, 238);
    public static final int STATE_WARNING = Color.rgb(250, 204, 21);
    public static final int STATE_WARNING_SURFACE = Color.rgb(254, 249, 195);
    public static final int STATE_WARNING_CONTENT = Color.rgb(133, 77, 14);
    /**
     * Same value as ACTION_DESTRUCTIVE, held separately.
     */
    public static final int STATE_ERROR = Color.rgb(180, 35, 24);
    public static final int STATE_ERROR_SURFACE = Color.rgb(253, 236, 236);
    public static final int STATE_INFO = Color.rgb(11, 92, 173);
    public static final int STATE_INFO_SURFACE = Color.rgb(234, 243, 251);
    public static final int STATE_NEUTRAL = Color.rgb(89, 99, 110);
    public static final int STATE_NEUTRAL_SURFACE = Color.rgb(238, 241, 244);
    public static final int STATE_DISABLED = Color.rgb(122, 135, 148);
    public static final int STATE_DISABLED_SURFACE = Color.rgb(238, 241, 244);

    /**
     * RosterUi's primary and destructive buttons take their fill from these, with the _CONTENT
     * color for text; secondary buttons use the surface fill, the border as a 1dp idle stroke and
     * ACTION_SECONDARY_PRESSED as the pressed fill.
     */
    public static final int ACTION_PRIMARY = Color.rgb(21, 101, 192);
    public static final int ACTION_PRIMARY_HOVER = Color.rgb(15, 86, 166);
    public static final int ACTION_PRIMARY_PRESSED = Color.rgb(11, 71, 138);
    public static final int ACTION_PRIMARY_CONTENT = Color.WHITE;
    public static final int ACTION_SECONDARY_SURFACE = Color.WHITE;
    public static final int ACTION_SECONDARY_CONTENT = Color.rgb(21, 101, 192);
    public static final int ACTION_SECONDARY_BORDER = Color.rgb(21, 101, 192);
    public static final int ACTION_SECONDARY_HOVER = Color.rgb(234, 242, 251);
    public static final int ACTION_SECONDARY_PRESSED = Color.rgb(217, 232, 247);
    public static final int ACTION_TERTIARY_CONTENT = Color.rgb(11, 92, 173);
    public static final int ACTION_TERTIARY_HOVER = Color.rgb(234, 243, 251);
    public static final int ACTION_DESTRUCTIVE = Color.rgb(180, 35, 24);
    public static final int ACTION_DESTRUCTIVE_CONTENT = Color.WHITE;
    public static final int ACTION_DESTRUCTIVE_HOVER = Color.rgb(145, 32, 24);
    public static final int ACTION_DESTRUCTIVE_PRESSED = Color.rgb(122, 26, 20);
    /**
     * Every RosterUi button background uses this surface and border with a 1dp stroke when
     * disabled; because the two are equal, the stroke does not stand out from the fill.
     */
    public static final int ACTION_DISABLED_SURFACE = Color.rgb(215, 222, 229);
    public static final int ACTION_DISABLED_CONTENT = Color.rgb(82, 96, 109);
    public static final int ACTION_DISABLED_BORDER = Color.rgb(215, 222, 229);

    /**
     * FOCUS_RING_LIGHT outlines focused and pressed secondary buttons; FOCUS_RING_DARK does the
     * same for primary and destructive buttons, drawn over their dark fills.
     */
    public static final int FOCUS_RING_LIGHT = Color.rgb(11, 92, 173);
    public static final int FOCUS_RING_DARK = Color.rgb(255, 176, 0);
}
