/*
 * Chooses layout parameters for team screens from three inputs: whether RosterAdaptiveNavigation
 * shows a navigation rail, the screen width in dp, and an accessibility mode flag. Without a rail,
 * the layout stays single-column with phone padding. With a rail, 720 dp enables two card columns,
 * and 1000 dp adds wider padding and a fixed 1080 dp content width. Accessibility mode turns off
 * both the columns and the fixed width, and addResponsiveCards uses usesTwoColumns and
 * columnParams to place card views into a parent.
 */
package it.albetec.mvp;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.albetec.ui.RosterAdaptiveNavigation;
import it.albetec.ui.RosterUi;

import java.util.List;

final class TeamAdaptiveLayout {
    private static final int TABLET_HORIZONTAL_PADDING_DP = 22;
    private static final int WIDE_HORIZONTAL_PADDING_DP = 26;
    private static final int PHONE_HORIZONTAL_PADDING_DP = 16;
    private static final int GRID_GAP_DP = 10;
    private static final int TABLET_TWO_COLUMN_MIN_WIDTH_DP = 720;
    private static final int WIDE_CONTENT_MAX_WIDTH_DP = 1080;
    private static final int WIDE_CONTENT_MIN_WIDTH_DP = 1000;

    private TeamAdaptiveLayout() {}

    /**
     * When constrained, the content is a fixed 1080 dp wide and centered horizontally; otherwise
     * it fills the parent's width.
     */
    static FrameLayout.LayoutParams scrollContentParams(Context context, boolean accessibilityMode) {
        int width = usesConstrainedContent(context, accessibilityMode)
                ? RosterUi.dp(context, WIDE_CONTENT_MAX_WIDTH_DP)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        return params;
    }

    /**
     * 16 dp without a rail; with a rail, 22 dp in accessibility mode or below 1000 dp, and 26 dp
     * from 1000 dp up.
     */
    static int horizontalPaddingDp(Context context, boolean accessibilityMode) {
        if (!RosterAdaptiveNavigation.usesNavigationRail(context)) return PHONE_HORIZONTAL_PADDING_DP;
        if (accessibilityMode) return TABLET_HORIZONTAL_PADDING_DP;
        return screenWidthDp(context) >= WIDE_CONTENT_MIN_WIDTH_DP
                ? WIDE_HORIZONTAL_PADDING_DP
                : TABLET_HORIZONTAL_PADDING_DP;
    }

    static boolean usesTwoColumns(Context context, boolean accessibilityMode) {
        return !accessibilityMode
                && RosterAdaptiveNavigation.usesNavigationRail(context)
                && screenWidthDp(context) >= TABLET_TWO_COLUMN_MIN_WIDTH_DP;
    }

    static void addResponsiveCards(
            Context context,
            LinearLayout parent,
            List<View> cards,
            boolean accessibilityMode) {
        // A null or empty list adds nothing; in single-column mode each card is added at full
        // width in list order.
        if (cards == null || cards.isEmpty()) return;
        if (!usesTwoColumns(context, accessibilityMode)) {
            for (View card : cards) parent.addView(card, matchWrap());
            return;
        }

        // Pairs cards into rows; an odd last card gets an empty spacer beside it
        for (int index = 0; index < cards.size(); index += 2) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            parent.addView(row, matchWrap());
            // Only the second column gets the 10 dp gap as its left margin, so the first card
            // stays flush with the row edge.
            row.addView(cards.get(index), columnParams(context, false));
            if (index + 1 < cards.size()) {
                row.addView(cards.get(index + 1), columnParams(context, true));
            } else {
                // The spacer fills the second half, so a lone last card keeps the width of the
                // cards above it instead of stretching across the row.
                View spacer = new View(context);
                row.addView(spacer, columnParams(context, true));
            }
        }
    }

    /**
     * Zero width with weight 1 makes the two columns split the row's width equally after margins.
     */
    static LinearLayout.LayoutParams columnParams(Context context, boolean leftMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        params.setMargins(leftMargin ? RosterUi.dp(context, GRID_GAP_DP) : 0, 0, 0, 0);
        return params;
    }

    private static boolean usesConstrainedContent(Context context, boolean accessibilityMode) {
        return !accessibilityMode
                && RosterAdaptiveNavigation.usesNavigationRail(context)
                && screenWidthDp(context) >= WIDE_CONTENT_MIN_WIDTH_DP;
    }

    private static int screenWidthDp(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // A null configuration gives 0, which fails every width threshold and keeps the narrow
        // layout.
        return configuration == null ? 0 : configuration.screenWidthDp;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
