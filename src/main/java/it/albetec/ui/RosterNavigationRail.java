/*
 * Builds a vertical navigation rail with one tappable item per destination, highlighting each item
 * whose id equals selectedId. create lays out the rail, then delegates each item's views to
 * itemView and its size to itemParams. Clicks are passed to the caller's
 * RosterBottomNavigation.OnDestinationSelected listener. The rail keeps no selection state, since
 * selection is fixed when the views are built, so moving the highlight means building the rail
 * again with a new selectedId. Item height comes from a dimension resource, raised to at least
 * 98dp for readableLayout.
 */
package it.albetec.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class RosterNavigationRail {
    private RosterNavigationRail() {}

    public static View create(
            Context context,
            List<RosterNavigationDestination> destinations,
            String selectedId,
            boolean readableLayout,
            RosterBottomNavigation.OnDestinationSelected listener
    ) {
        LinearLayout rail = new LinearLayout(context);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        rail.setPadding(
                RosterUi.dp(context, 8),
                RosterUi.dp(context, 16),
                RosterUi.dp(context, 8),
                RosterUi.dp(context, 16)
        );
        rail.setBackground(RosterUi.panelBackground(context, RosterColors.SURFACE_PRIMARY, RosterColors.BORDER_SUBTLE));
        rail.setElevation(RosterUi.dp(context, 4));

        for (RosterNavigationDestination destination : destinations) {
            // Ids are never null, so a null selectedId highlights nothing; duplicate ids would all
            // be highlighted.
            boolean selected = destination.id.equals(selectedId);
            rail.addView(itemView(context, destination, selected, readableLayout, listener), itemParams(context, readableLayout));
        }
        return rail;
    }

    /**
     * Width read from resources for the rail's container; create never applies this width itself.
     */
    static int preferredWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.roster_navigation_rail_width);
    }

    static View itemView(
            Context context,
            RosterNavigationDestination destination,
            boolean selected,
            boolean readableLayout,
            RosterBottomNavigation.OnDestinationSelected listener
    ) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setFocusable(true);
        item.setClickable(true);
        item.setSelected(selected);
        // Inside a rail built by create, the exact height from itemParams governs; this minimum
        // only matters where the item gets a wrap-content height.
        item.setMinimumHeight(RosterUi.dp(context, readableLayout ? 82 : 64));
        item.setPadding(RosterUi.dp(context, 4), RosterUi.dp(context, 7), RosterUi.dp(context, 4), RosterUi.dp(context, 7));
        // The selection is spoken as part of the item's description, and the icon below gets no
        // description, so screen readers announce the item once.
        item.setContentDescription(destination.label + (selected ? ", selezionato" : ""));
        // Unselected items pass SURFACE_PRIMARY as both fill and stroke with width 0, so
        // roundedButtonDrawable draws no outline and the item blends into the rail.
        item.setBackground(RosterUi.roundedButtonDrawable(
                context,
                selected ? RosterColors.BACKGROUND_SECONDARY : RosterColors.SURFACE_PRIMARY,
                selected ? RosterColors.ACTION_PRIMARY : RosterColors.SURFACE_PRIMARY,
                selected ? 1 : 0
        ));
        // A null listener makes the tap do nothing beyond the click feedback.
        item.setOnClickListener(v -> {
            if (listener != null) listener.onDestinationSelected(destination);
        });

        // A 30x3dp bar above the icon; when unselected it takes the surface color, invisible yet
        // still holding its space, so icons line up across all items.
        View indicator = new View(context);
        indicator.setBackground(RosterUi.roundedButtonDrawable(
                context,
                selected ? RosterColors.ACTION_PRIMARY : RosterColors.SURFACE_PRIMARY,
                selected ? RosterColors.ACTION_PRIMARY : RosterColors.SURFACE_PRIMARY,
                0
        ));
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(RosterUi.dp(context, 30), RosterUi.dp(context, 3));
        indicatorParams.setMargins(0, 0, 0, RosterUi.dp(context, 6));
        item.addView(indicator, indicatorParams);

        ImageView icon = new ImageView(context);
        icon.setImageResource(destination.iconResId);
        // Tinting is skipped when the resource yields no drawable.
        if (icon.getDrawable() != null) {
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // users of the same icon resource.
            Drawable mutable = icon.getDrawable().mutate();
            mutable.setTint(selected ? RosterColors.ACTION_PRIMARY : RosterColors.TEXT_SECONDARY);
            icon.setImageDrawable(mutable);
        }
        icon.setContentDescription(null);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(RosterUi.dp(context, 22), RosterUi.dp(context, 22));
        item.addView(icon, iconParams);

        // A fixed 11 or 12sp, not scaled through readableSp; up to two balanced, hyphenated lines
        // let long labels wrap evenly.
        TextView label = RosterUi.text(
                context,
                destination.label,
                readableLayout ? 12 : 11,
                selected ? RosterColors.ACTION_PRIMARY : RosterColors.TEXT_SECONDARY,
                selected ? Typeface.BOLD : Typeface.NORMAL,
                readableLayout
        );
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, RosterUi.dp(context, 4), 0, 0);
        item.addView(label, labelParams);
        return item;
    }

    private static LinearLayout.LayoutParams itemParams(Context context, boolean readableLayout) {
        int normalHeight = context.getResources().getDimensionPixelSize(R.dimen.roster_navigation_rail_item_height);
        // Example: if the dimen resolves to 72dp on a density 2.0 screen, the normal height is
        // 144px and the readable height is max(144, 196) = 196px.
        int height = readableLayout ? Math.max(normalHeight, RosterUi.dp(context, 98)) : normalHeight;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        // 8dp gap below each item, including the last one.
        params.setMargins(0, 0, 0, RosterUi.dp(context, 8));
        return params;
    }
}
