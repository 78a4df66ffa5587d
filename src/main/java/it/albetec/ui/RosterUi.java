/*
 * Factory helpers that build and style the app's views in code: rounded backgrounds, text, inputs,
 * buttons, cards and chips. Colors come from RosterColors and sizes from RosterDesignTokens, and
 * every dp value passes through dp, so sizes scale with screen density. The text, input, button
 * and chip builders take a readableLayout flag that raises text sizes via readableSp and adds
 * height or line spacing. Button backgrounds and text colors are StateListDrawable and
 * ColorStateList objects, so the enabled, pressed and focused looks switch automatically as the
 * view's state changes.
 */
package it.albetec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RosterUi {
    private RosterUi() {}

    public static GradientDrawable panelBackground(Context context, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // Every panel gets an 8dp radius and a 1dp stroke; passing the fill color as the stroke
        // hides the border.
        drawable.setCornerRadius(dp(context, RosterDesignTokens.RADIUS_MEDIUM_DP));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    public static GradientDrawable inputBackground(Context context, int fill, int stroke) {
        // Delegates to panelBackground, so inputs share the panel shape and outline.
        return panelBackground(context, fill, stroke);
    }

    public static Drawable buttonBackground(Context context, int fill, int focusStroke) {
        // A StateListDrawable uses the first entry whose states match, so order matters: disabled
        // wins over pressed, pressed (2dp stroke) over focused (3dp), and the empty set goes last
        // to catch the rest. That default entry passes width 0, so an idle button has no outline.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, roundedButtonDrawable(context, RosterColors.ACTION_DISABLED_SURFACE, RosterColors.ACTION_DISABLED_BORDER, 1));
        states.addState(new int[]{android.R.attr.state_pressed}, roundedButtonDrawable(context, fill, focusStroke, 2));
        states.addState(new int[]{android.R.attr.state_focused}, roundedButtonDrawable(context, fill, focusStroke, 3));
        states.addState(new int[]{}, roundedButtonDrawable(context, fill, fill, 0));
        return states;
    }

    /**
     * The argument order is stroke, focusStroke, fill, unlike buttonBackground, which takes the
     * fill first.
     */
    public static Drawable secondaryButtonBackground(Context context, int stroke, int focusStroke, int fill) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, secondaryButtonDrawable(context, RosterColors.ACTION_DISABLED_SURFACE, RosterColors.ACTION_DISABLED_BORDER, 1));
        // The pressed fill is always ACTION_SECONDARY_PRESSED, whatever fill is passed.
        states.addState(new int[]{android.R.attr.state_pressed}, secondaryButtonDrawable(context, RosterColors.ACTION_SECONDARY_PRESSED, focusStroke, 2));
        states.addState(new int[]{android.R.attr.state_focused}, secondaryButtonDrawable(context, fill, focusStroke, 3));
        states.addState(new int[]{}, secondaryButtonDrawable(context, fill, stroke, 1));
        return states;
    }

    /**
     * A stroke is added only for a positive width, so 0 gives a plain filled shape.
     */
    public static GradientDrawable roundedButtonDrawable(Context context, int fill, int stroke, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, RosterDesignTokens.RADIUS_MEDIUM_DP));
        if (strokeWidthDp > 0) {
            drawable.setStroke(dp(context, strokeWidthDp), stroke);
        }
        return drawable;
    }

    /**
     * The bottom margin is set through LinearLayout params with match-parent width; elevation is
     * applied only when positive, so 0 leaves the view's default.
     */
    public static LinearLayout roundedPanel(Context context, int fill, int stroke, int bottomMarginDp, int elevationDp) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panelBackground(context, fill, stroke));
        if (elevationDp > 0) {
            panel.setElevation(dp(context, elevationDp));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(context, bottomMarginDp));
        panel.setLayoutParams(params);
        return panel;
    }

    public static TextView text(Context context, String value, int sp, int color, int style, boolean readableLayout) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // The single-argument setTextSize reads the value as sp.
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.DEFAULT, style);
        textView.setIncludeFontPadding(true);
        if (readableLayout) {
            // Readable mode adds 2dp between lines and scales the line height by 1.08.
            textView.setLineSpacing(dp(context, 2), 1.08F);
        }
        return textView;
    }

    public static TextView formLabel(Context context, String value, int color, boolean readableLayout) {
        TextView label = text(context, value, readableSp(RosterDesignTokens.TEXT_LABEL_SP, readableLayout), color, Typeface.BOLD, readableLayout);
        label.setPadding(0, dp(context, readableLayout ? 10 : 8), 0, dp(context, 2));
        return label;
    }

    public static void styleInput(EditText input, Context context, int textColor, int hintColor, int fill, int stroke, boolean readableLayout) {
        // Vertical padding is zero, so the field's height comes from the minimum: 50dp, or 56dp in
        // readable mode.
        input.setSingleLine(true);
        input.setTextSize(readableSp(RosterDesignTokens.TEXT_INPUT_SP, readableLayout));
        input.setTextColor(textColor);
        input.setHintTextColor(hintColor);
        input.setMinHeight(dp(context, readableLayout ? 56 : RosterDesignTokens.INPUT_HEIGHT_DP));
        input.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        input.setBackground(inputBackground(context, fill, stroke));
    }

    public static Button primaryButton(Context context, String value, boolean readableLayout) {
        Button button = baseButton(context, value, readableLayout);
        button.setTextColor(buttonTextColors(RosterColors.ACTION_PRIMARY_CONTENT, RosterColors.ACTION_DISABLED_CONTENT));
        // Primary and destructive buttons share buttonBackground and differ only in fill; both use
        // FOCUS_RING_DARK as the pressed and focused outline.
        button.setBackground(buttonBackground(context, RosterColors.ACTION_PRIMARY, RosterColors.FOCUS_RING_DARK));
        return button;
    }

    public static Button secondaryButton(Context context, String value, boolean readableLayout) {
        Button button = baseButton(context, value, readableLayout);
        button.setTextColor(buttonTextColors(RosterColors.ACTION_SECONDARY_CONTENT, RosterColors.ACTION_DISABLED_CONTENT));
        // Secondary buttons keep a 1dp border when idle and use the lighter focus ring.
        button.setBackground(secondaryButtonBackground(context, RosterColors.ACTION_SECONDARY_BORDER, RosterColors.FOCUS_RING_LIGHT, RosterColors.ACTION_SECONDARY_SURFACE));
        return button;
    }

    public static Button destructiveButton(Context context, String value, boolean readableLayout) {
        Button button = baseButton(context, value, readableLayout);
        button.setTextColor(buttonTextColors(RosterColors.ACTION_DESTRUCTIVE_CONTENT, RosterColors.ACTION_DISABLED_CONTENT));
        button.setBackground(buttonBackground(context, RosterColors.ACTION_DESTRUCTIVE, RosterColors.FOCUS_RING_DARK));
        return button;
    }

    public static LinearLayout card(Context context, int fill, int stroke) {
        return roundedPanel(context, fill, stroke, RosterDesignTokens.CARD_BOTTOM_MARGIN_DP, RosterDesignTokens.CARD_ELEVATION_DP);
    }

    public static TextView chip(Context context, String value, int fill, int textColor, boolean readableLayout) {
        // readableSp(12, true) rounds 14.16 to 14sp.
        TextView chip = text(context, value, readableSp(12, readableLayout), textColor, Typeface.BOLD, readableLayout);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(context, 10), dp(context, 5), dp(context, 10), dp(context, 5));
        chip.setBackground(pillBackground(context, fill));
        // The height is fixed at 30dp, or 34dp in readable mode; the 6dp right margin spaces chips
        // laid out in a row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, readableLayout ? 34 : RosterDesignTokens.CHIP_HEIGHT_DP));
        params.setMargins(0, 0, dp(context, 6), 0);
        chip.setLayoutParams(params);
        return chip;
    }

    public static void styleIcon(ImageView icon, int color, String description) {
        // The color filter tints every opaque pixel one color, replacing the icon's own colors.
        icon.setColorFilter(color);
        icon.setContentDescription(description);
        // A null, empty or blank description hides the icon from accessibility services; a real
        // description leaves the default importance.
        if (description == null || description.trim().isEmpty()) {
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    public static int dp(Context context, int value) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
        // 2.625, 10dp is 26.25 + 0.5 = 26.75, giving 26px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int readableSp(int sp, boolean readableLayout) {
        // Scales by 1.18 and rounds: 14 becomes 17, 15 becomes 18 and 16 becomes 19.
        return readableLayout ? Math.round(sp * 1.18F) : sp;
    }

    /**
     * Unlike roundedButtonDrawable, this always sets the stroke; every caller here passes a width
     * of at least 1.
     */
    private static GradientDrawable secondaryButtonDrawable(Context context, int fill, int stroke, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, RosterDesignTokens.RADIUS_MEDIUM_DP));
        drawable.setStroke(dp(context, strokeWidthDp), stroke);
        return drawable;
    }

    private static Button baseButton(Context context, String value, boolean readableLayout) {
        Button button = new Button(context);
        button.setText(value);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Keeps the label's own casing instead of the platform's uppercase button text.
        button.setAllCaps(false);
        button.setTextSize(readableSp(RosterDesignTokens.TEXT_BUTTON_SP, readableLayout));
        button.setMinHeight(dp(context, readableLayout ? 58 : RosterDesignTokens.BUTTON_HEIGHT_DP));
        // Zero vertical padding, so the minimum of 50dp, or 58dp in readable mode, sets the
        // button's height.
        button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        return button;
    }

    /**
     * ColorStateList also takes the first matching row, so the disabled row must stay ahead of the
     * empty catch-all.
     */
    private static ColorStateList buttonTextColors(int enabled, int disabled) {
        return new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{disabled, enabled}
        );
    }

    private static GradientDrawable pillBackground(Context context, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // RADIUS_PILL_DP exceeds any chip height, giving fully round ends.
        drawable.setCornerRadius(dp(context, RosterDesignTokens.RADIUS_PILL_DP));
        return drawable;
    }
}
