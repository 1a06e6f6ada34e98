/*
 * Turns a palette index and a 0–100 opacity into colours and drawables for the monitor's panels,
 * buttons, dialog headers and alert dialogs. Both inputs are clamped in the constructor, and every
 * builder reads the palette's accent and base colours and fades them through alpha. NAMES, ACCENT,
 * BASE and the dialog styles share one index order, so palette n picks the nth entry of each.
 */
package art.photoui.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dark, translucent surface styling for the monitor, with a selectable colour palette.
 */
public final class MonitorStyle {
    public static final String[] NAMES = {
            "Mint · เขียวมิ้นต์", "Ocean · ฟ้า", "Lavender · ม่วง", "Amber · อำพัน"};

    private static final int[] ACCENT = {0xFF79DEC7, 0xFF7EB9FF, 0xFFC5A2FF, 0xFFFFD084};
    private static final int[] BASE = {0xFF142B2B, 0xFF172942, 0xFF30263F, 0xFF352B20};

    private final Context context;
    private final int palette;
    private final int opacity;

    public MonitorStyle(Context context, int palette, int opacity) {
        this.context = context;
        this.palette = Math.max(0, Math.min(3, palette));
        this.opacity = Math.max(0, Math.min(100, opacity));
    }

    public int accent() {
        return ACCENT[palette];
    }

    public int base() {
        return BASE[palette];
    }

    public int opacity() {
        return opacity;
    }

    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Context themed with the dialog style of the active palette. */
    public Context dialogContext() {
        int[] dialogs = {R.style.MonitorDialogMint, R.style.MonitorDialogBlue,
                R.style.MonitorDialogViolet, R.style.MonitorDialogAmber};
        return new ContextThemeWrapper(context, dialogs[palette]);
    }

    /**
     * Replaces the alpha byte with percent × 255 / 100 after clamping to 0–100 and keeps the RGB
     * bits; 35 gives 8925 / 100 = 89.
     */
    public static int alpha(int color, int percent) {
        int alpha = Math.max(0, Math.min(100, percent)) * 255 / 100;
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Each call returns a new drawable, so every caller gets its own. The fill uses the instance
     * opacity, while the 1dp stroke is always accent at 35%.
     */
    public GradientDrawable panel() {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(alpha(base(), opacity));
        panel.setCornerRadius(dp(14));
        panel.setStroke(dp(1), alpha(accent(), 35));
        return panel;
    }

    /** Quiet button: soft fill, hairline, and an accent ripple for touch feedback. */
    public void button(Button button) {
        button.setTextColor(0xFFEEF4FA);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(alpha(accent(), 30)), panel(), null));
        button.setElevation(dp(1));
    }

    /** Darkened banner with an accent rule and a heading semantic for screen readers. */
    public View header(CharSequence title) {
        // Halves each RGB channel of the base colour and forces full opacity, so 0xFF142B2B
        // becomes 0xFF0A1515 (0x14 / 2 = 0x0A, 0x2B / 2 = 0x15).
        int banner = 0xFF000000
                | (((base() >> 16 & 0xFF) / 2) << 16)
                | (((base() >> 8 & 0xFF) / 2) << 8)
                | (base() & 0xFF) / 2;
        LinearLayout bar = new LinearLayout(dialogContext());
        bar.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(banner);
        float radius = dp(14);
        // Radii come in corner pairs starting at top-left, so only the two top corners are rounded
        // and the bottom edge stays square.
        fill.setCornerRadii(
                new float[] {radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        bar.setBackground(fill);
        TextView text = new TextView(bar.getContext());
        text.setText(title);
        text.setTextColor(0xFFF4F7FB);
        text.setTextSize(20f);
        text.setTypeface(null, android.graphics.Typeface.BOLD);
        text.setPadding(dp(22), dp(14), dp(22), dp(14));
        // setAccessibilityHeading exists from API 28, so older devices show the same text without
        // the heading flag.
        if (Build.VERSION.SDK_INT >= 28) {
            text.setAccessibilityHeading(true);
        }
        bar.addView(text);
        View rule = new View(bar.getContext());
        rule.setBackgroundColor(alpha(accent(), 55));
        bar.addView(rule, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        return bar;
    }

    /** Style an already-created alert in this language (window, list and buttons). */
    public void dialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // The window background is built at 100% opacity, whatever opacity this style holds.
            window.setBackgroundDrawable(new MonitorStyle(context, palette, 100).panel());
            window.setDimAmount(0.25f);
            // Width between 200dp and 420dp, keeping a 24dp margin on narrow screens
            int screen = context.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.max(dp(200), Math.min(dp(420), screen - dp(24))),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Buttons the dialog has not created come back null and are skipped, so only buttons that
        // exist at call time are recoloured.
        for (int id : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(id);
            if (button != null) {
                button.setTextColor(accent());
            }
        }
        ListView list = dialog.getListView();
        // Only dialogs with a list return a ListView; its selector becomes a rounded accent tint
        // with 10dp corners.
        if (list != null) {
            list.setBackgroundColor(base());
            list.setPadding(dp(6), dp(4), dp(6), dp(4));
            list.setDivider(new ColorDrawable(alpha(accent(), 15)));
            list.setDividerHeight(dp(1));
            GradientDrawable press = new GradientDrawable();
            press.setColor(alpha(accent(), 25));
            press.setCornerRadius(dp(10));
            list.setSelector(press);
        }
    }
}
