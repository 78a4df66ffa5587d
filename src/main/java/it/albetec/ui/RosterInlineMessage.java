/*
 * Builds an inline status banner: a rounded, outlined row holding a tinted icon and a bold message
 * prefixed by an Italian label. The int type picks the icon, label, outline, text and fill colors
 * through five parallel private lookups. Each lookup falls back to the info look, so an unknown
 * type renders as info. The panel shape comes from RosterUi.roundedPanel, and readableLayout only
 * enlarges the text.
 */
package it.albetec.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RosterInlineMessage {
    /**
     * Type codes for create; any other int is treated as INFO by every lookup below.
     */
    public static final int INFO = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    private RosterInlineMessage() {}

    public static LinearLayout create(Context context, String message, int type, boolean readableLayout) {
        // 10dp bottom margin and zero elevation; the foreground color becomes the 1dp outline, so
        // the border matches the icon.
        LinearLayout panel = RosterUi.roundedPanel(
                context,
                surfaceColor(type),
                foregroundColor(type),
                10,
                0
        );
        panel.setOrientation(LinearLayout.HORIZONTAL);
        // Top gravity keeps the icon level with the first line when the message wraps.
        panel.setGravity(Gravity.TOP);
        panel.setPadding(
                RosterUi.dp(context, 12),
                RosterUi.dp(context, 10),
                RosterUi.dp(context, 12),
                RosterUi.dp(context, 10)
        );
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes(type));
        // An empty description hides the icon from accessibility services, since the text label
        // already states the type.
        RosterUi.styleIcon(icon, foregroundColor(type), "");
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                RosterUi.dp(context, RosterDesignTokens.ICON_SMALL_DP),
                RosterUi.dp(context, RosterDesignTokens.ICON_SMALL_DP)
        );
        iconParams.setMargins(0, 0, RosterUi.dp(context, 8), 0);
        panel.addView(icon, iconParams);
        // Example: ERROR with message "Salvataggio fallito" shows "Errore: Salvataggio fallito"; a
        // null message is concatenated as "null". With readableLayout the 14sp body becomes 17sp.
        TextView text = RosterUi.text(
                context,
                label(type) + ": " + message,
                RosterUi.readableSp(RosterDesignTokens.TEXT_BODY_SP, readableLayout),
                textColor(type),
                Typeface.BOLD,
                readableLayout
        );
        text.setGravity(Gravity.START);
        // Zero width with weight 1 gives the text all the width left after the 24dp icon and its
        // 8dp margin, so long messages wrap inside the panel.
        panel.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        return panel;
    }

    private static int iconRes(int type) {
        if (type == SUCCESS) return R.drawable.ic_tabler_circle_check;
        if (type == WARNING) return R.drawable.ic_tabler_alert_triangle;
        if (type == ERROR) return R.drawable.ic_tabler_alert_circle;
        return R.drawable.ic_tabler_info_circle;
    }

    private static String label(int type) {
        if (type == SUCCESS) return "Successo";
        if (type == WARNING) return "Attenzione";
        if (type == ERROR) return "Errore";
        return "Info";
    }

    private static int foregroundColor(int type) {
        if (type == SUCCESS) return RosterColors.STATE_SUCCESS;
        if (type == WARNING) return RosterColors.STATE_WARNING_CONTENT;
        if (type == ERROR) return RosterColors.STATE_ERROR;
        return RosterColors.STATE_INFO;
    }

    /**
     * Unlike foregroundColor, info text stays TEXT_PRIMARY while only the icon and outline turn
     * blue.
     */
    private static int textColor(int type) {
        if (type == WARNING) return RosterColors.STATE_WARNING_CONTENT;
        if (type == ERROR) return RosterColors.STATE_ERROR;
        if (type == SUCCESS) return RosterColors.STATE_SUCCESS;
        return RosterColors.TEXT_PRIMARY;
    }

    private static int surfaceColor(int type) {
        if (type == SUCCESS) return RosterColors.STATE_SUCCESS_SURFACE;
        if (type == WARNING) return RosterColors.STATE_WARNING_SURFACE;
        if (type == ERROR) return RosterColors.STATE_ERROR_SURFACE;
        return RosterColors.STATE_INFO_SURFACE;
    }
}
