/*
 * Renders the roster UI widgets under Robolectric at xhdpi (density 2) and checks their structure.
 * It checks each inline message's icon, its spoken type prefix and its text size, the children and
 * selection state of the navigation rail and the bottom bar, and that clicks go to the listener.
 * Sizes are checked in pixels derived from dp and sp. RosterUi's dp rounding and readable sp
 * scaling are tested at 420dpi.
 */
package it.albetec.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UiKitTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Five destinations. Tests select by id and refer to items by index, so CALENDAR is 1,
     * TRAININGS 3 and MENU 4.
     */
    private final List<RosterNavigationDestination> destinations = Arrays.asList(
            new RosterNavigationDestination("HOME", "Home", R.drawable.albetec_team_app),
            new RosterNavigationDestination("CALENDAR", "Calendario", R.drawable.albetec_calendar),
            new RosterNavigationDestination("CALLOUTS", "Convocazioni", R.drawable.albetec_callups),
            new RosterNavigationDestination("TRAININGS", "Allenamenti", R.drawable.albetec_trainings),
            new RosterNavigationDestination("MENU", "Menu", R.drawable.albetec_info));

    private int px(int dp) {
        // dp times density, rounded to nearest; at xhdpi 98 dp gives 196 px and 400 dp gives 800
        // px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static void assertIcon(int resId, View view) {
        // The Robolectric shadow records which resource id the drawable was loaded from, which
        // identifies the icon.
        assertEquals(resId, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void inlineMessagesShowTheirTypeIconAndLabelledText() {
        // The three arrays are matched by index. Type 99 is not one of the constants and falls
        // back to the info icon and the "Info" label.
        int[] types = {RosterInlineMessage.INFO, RosterInlineMessage.SUCCESS, RosterInlineMessage.WARNING, RosterInlineMessage.ERROR, 99};
        int[] icons = {R.drawable.ic_tabler_info_circle, R.drawable.ic_tabler_circle_check,
                R.drawable.ic_tabler_alert_triangle, R.drawable.ic_tabler_alert_circle, R.drawable.ic_tabler_info_circle};
        String[] labels = {"Info", "Successo", "Attenzione", "Errore", "Info"};
        for (int i = 0; i < types.length; i++) {
            LinearLayout panel = RosterInlineMessage.create(context, "Dati aggiornati", types[i], true);
            ImageView icon = (ImageView) panel.getChildAt(0);
            assertIcon(icons[i], icon);
            // The icon is hidden from accessibility because the text already starts with the type
            // label.
            assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, icon.getImportantForAccessibility());
            TextView text = (TextView) panel.getChildAt(1);
            assertEquals(labels[i] + ": Dati aggiornati", text.getText().toString());
            // With the last argument true the text is 17 sp; the false case below gives 14 sp.
            assertEquals(17, sp(text), 0.01F);
        }
        TextView plain = (TextView) RosterInlineMessage.create(context, "x", 3, false).getChildAt(1);
        assertEquals(14, sp(plain), 0.01F);
    }

    private float sp(TextView text) {
        // Pixel size divided by scaledDensity gives sp; at xhdpi with font scale 1, 17 sp is 34
        // px.
        return text.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void navigationRailSizesItemsFromResourcesAndMarksTheSelectedOne() {
        List<RosterNavigationDestination> chosen = new ArrayList<>();
        LinearLayout rail = (LinearLayout) RosterNavigationRail.create(context, destinations, "CALENDAR", false, chosen::add);
        int resourceHeight = context.getResources().getDimensionPixelSize(R.dimen.roster_navigation_rail_item_height);
        assertNavigationItems(rail, 1);
        for (int i = 0; i < 5; i++) {
            assertEquals(resourceHeight, rail.getChildAt(i).getLayoutParams().height);
        }
        // Clicking item 3 passes exactly the TRAININGS destination to the listener, once.
        rail.getChildAt(3).performClick();
        assertEquals(Arrays.asList(destinations.get(3)), chosen);

        // The readable layout raises the item height to at least 98 dp; nothing matches "NONE".
        LinearLayout readable = (LinearLayout) RosterNavigationRail.create(context, destinations, "NONE", true, null);
        // In the readable layout the height is the resource height or 196 px (98 dp), whichever is
        // larger.
        assertEquals(Math.max(resourceHeight, px(98)), readable.getChildAt(0).getLayoutParams().height);
        assertNavigationItems(readable, -1);
        // The listener is null here; the click must not throw.
        readable.getChildAt(0).performClick();
    }

    @Test
    public void bottomNavigationSharesTheWidthAndMarksTheSelectedOne() {
        List<RosterNavigationDestination> chosen = new ArrayList<>();
        LinearLayout bar = (LinearLayout) RosterBottomNavigation.create(context, destinations, "MENU", false, chosen::add);
        assertNavigationItems(bar, 4);
        assertItemsShareTheWidth(bar, 64);
        bar.getChildAt(0).performClick();
        assertEquals(Arrays.asList(destinations.get(0)), chosen);
        // A null selected id, like NONE on the rail, leaves every item unselected.
        LinearLayout readable = (LinearLayout) RosterBottomNavigation.create(context, destinations, null, true, chosen::add);
        assertNavigationItems(readable, -1);
        assertItemsShareTheWidth(readable, 82);
    }

    private void assertItemsShareTheWidth(LinearLayout bar, int minHeightDp) {
        // The width is exactly 400 dp and the height is unspecified, so the measured heights show
        // each item's own minimum.
        bar.measure(View.MeasureSpec.makeMeasureSpec(px(400), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = bar.getChildAt(0).getMeasuredWidth();
        // Each item gets at least a fifth of the width inside the padding, less 1 px for rounding;
        // at xhdpi that is about 160 px with no padding.
        assertTrue(width >= (px(400) - bar.getPaddingLeft() - bar.getPaddingRight()) / 5 - 1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            assertEquals(width, bar.getChildAt(i).getMeasuredWidth(), 1);
            // The minimum height is 64 dp in the normal layout and 82 dp in the readable one.
            assertTrue(bar.getChildAt(i).getMeasuredHeight() >= px(minHeightDp));
        }
    }

    /** Every item: indicator, icon from its destination, label; only the selected one says so. */
    private void assertNavigationItems(LinearLayout navigation, int selected) {
        for (int i = 0; i < destinations.size(); i++) {
            LinearLayout item = (LinearLayout) navigation.getChildAt(i);
            String label = destinations.get(i).label;
            assertEquals(i == selected, item.isSelected());
            assertEquals(label + (i == selected ? ", selezionato" : ""), item.getContentDescription().toString());
            assertIcon(destinations.get(i).iconResId, item.getChildAt(1));
            assertEquals(label, ((TextView) item.getChildAt(2)).getText().toString());
        }
    }

    /**
     * This overrides the class-level xhdpi, giving density 2.625.
     */
    @Test
    @Config(qualifiers = "420dpi")
    public void dpRoundsToNearestAndReadableSpScalesBy118() {
        // Density 2.625: 10 dp is 26.25 px, rounded to 26; 1 dp is 3.
        assertEquals(26, RosterUi.dp(context, 10));
        assertEquals(3, RosterUi.dp(context, 1));
        // readableSp scales by 1.18 and rounds to nearest when readable is true: 13 gives 15.34,
        // so 15, and 16 gives 18.88, so 19. With readable false, 16 stays 16.
        assertEquals("15 19 16", RosterUi.readableSp(13, true) + " " + RosterUi.readableSp(16, true) + " "
                + RosterUi.readableSp(16, false));
    }
}
