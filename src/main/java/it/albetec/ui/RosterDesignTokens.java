/*
 * Collects the shared sizes as plain int constants: _DP values go through RosterUi.dp to become
 * pixels, and _SP values go to TextView.setTextSize, often after RosterUi.readableSp enlarges
 * them.
 */
package it.albetec.ui;

public final class RosterDesignTokens {
    private RosterDesignTokens() {}

    public static final int INPUT_HEIGHT_DP = 50;
    public static final int BUTTON_HEIGHT_DP = 50;
    public static final int CHIP_HEIGHT_DP = 30;
    public static final int ICON_SMALL_DP = 24;
    public static final int ICON_ACTION_DP = 32;
    public static final int ICON_FEATURE_DP = 64;

    public static final int TEXT_BODY_SP = 14;
    public static final int TEXT_SECONDARY_SP = 13;
    public static final int TEXT_BUTTON_SP = 15;
    public static final int TEXT_INPUT_SP = 16;
    public static final int TEXT_LABEL_SP = 13;
    public static final int TEXT_CAPTION_SP = 12;
    public static final int TEXT_SECTION_TITLE_SP = 18;
    public static final int TEXT_SCREEN_TITLE_SP = 26;
    public static final int TEXT_CARD_TITLE_SP = 17;

    public static final int SPACE_S_DP = 8;
    public static final int SPACE_M_DP = 10;
    public static final int RADIUS_MEDIUM_DP = 8;
    /**
     * Far larger than any control, so GradientDrawable caps the corner at half the shorter side
     * and chips get fully round ends.
     */
    public static final int RADIUS_PILL_DP = 999;
    /**
     * Zero means RosterUi.roundedPanel skips setElevation, so cards sit flat.
     */
    public static final int CARD_ELEVATION_DP = 0;
    public static final int CARD_BOTTOM_MARGIN_DP = 10;
}
