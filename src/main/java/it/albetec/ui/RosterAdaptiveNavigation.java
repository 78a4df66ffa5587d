package it.albetec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Picks the navigation for the screen width: a rail beside the content from 600dp, otherwise a
 * bottom bar under it.
 */
public final class RosterAdaptiveNavigation {
    private static final int RAIL_MIN_WIDTH_DP = 600;

    private RosterAdaptiveNavigation() {}

    public static boolean usesNavigationRail(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration != null && configuration.screenWidthDp >= RAIL_MIN_WIDTH_DP;
    }

    /**
     * The content takes the space the navigation leaves; it must not already have a parent.
     */
    public static LinearLayout create(
            Context context,
            View content,
            List<RosterNavigationDestination> destinations,
            String selectedId,
            boolean readableLayout,
            RosterBottomNavigation.OnDestinationSelected listener
    ) {
        LinearLayout frame = new LinearLayout(context);
        if (usesNavigationRail(context)) {
            frame.setOrientation(LinearLayout.HORIZONTAL);
            frame.addView(
                    RosterNavigationRail.create(context, destinations, selectedId, readableLayout, listener),
                    new LinearLayout.LayoutParams(RosterNavigationRail.preferredWidth(context), ViewGroup.LayoutParams.MATCH_PARENT)
            );
            frame.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
        } else {
            frame.setOrientation(LinearLayout.VERTICAL);
            frame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
            frame.addView(
                    RosterBottomNavigation.create(context, destinations, selectedId, readableLayout, listener),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            );
        }
        return frame;
    }
}
