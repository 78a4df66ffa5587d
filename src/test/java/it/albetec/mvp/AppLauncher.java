/*
 * Drives MainActivity by hand under Robolectric, with all input taken from system properties. The
 * single JUnit method prepares the environment and screen size, builds the activity, and shows the
 * first screen. It then passes each step to run, which handles back, a QR result, entering a field
 * or spinner value, or a tap. The start and every step end with show, which prints the window's
 * texts and any open dialog to standard output and saves a PNG of the decor view.
 */
package it.albetec.mvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its Robolectric host (README): starts the stand-ins, launches MainActivity,
 * prints the texts on screen and writes target/launcher/step-N.png. Not part of the test run.
 * -Dalbetec.screen=tablet picks a tablet; -Dalbetec.steps="Label=value;Label;qr=TOKEN;back" types
 * into the field with that hint (or picks that spinner item), taps what shows Label (a dialog button
 * first), hands a scanned QR back, or presses back, printing the screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * The class runs in Robolectric's native graphics mode so that root.draw in show renders the
     * laid-out views into the bitmap.
     */
    @Test
    public void launch() throws Exception {
        StandIns.start();
        boolean tablet = "tablet".equals(System.getProperty("albetec.screen"));
        // The qualifiers are set before the activity is built, so its first layout already uses
        // the chosen size: 820 by 1180 dp for a tablet, otherwise 400 by 840 dp, both at xhdpi
        // density.
        RuntimeEnvironment.setQualifiers(tablet ? "w820dp-h1180dp-xhdpi" : "w400dp-h840dp-xhdpi");
        StandIns.startWorkManager();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.connectNetwork();
        StandIns.settle(1500);
        show(activity, 0);
        // An unset property gives an empty string, which splits into one blank step that is
        // skipped, so only step-0 is shown.
        String steps = System.getProperty("albetec.steps", "");
        int number = 0;
        for (String step : steps.split(";")) {
            // Blank steps, as from a trailing ';' or ';;', are skipped without using up a number,
            // so "a;;b" writes step-1.png and step-2.png.
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim());
            run(activity, step.trim());
            StandIns.settle(1500);
            show(activity, ++number);
        }
    }

    private void run(Activity activity, String step) {
        // Splitting with a limit of 2 keeps any further '=' in the value, so "qr=A=B" hands back
        // the token "A=B"; a step without '=' has one part and falls through to tap.
        String[] parts = step.split("=", 2);
        if ("back".equals(step)) {
            activity.onBackPressed();
        } else if ("qr".equals(parts[0]) && parts.length == 2) {
            ShadowActivity shadow = shadowOf(activity);
            // This only works after the activity has started some activity for result, as tapping
            // the scan button does; the token goes back with RESULT_OK as the SCAN_RESULT extra.
            ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
            shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", parts[1]));
        } else if (parts.length == 2) {
            for (View view : StandIns.views(activity.getWindow().getDecorView())) {
                // The first EditText whose hint equals the label takes the value and ends the
                // step; views are visited in the order StandIns.views yields them.
                if (view instanceof EditText && parts[0].contentEquals(((EditText) view).getHint())) {
                    ((EditText) view).setText(parts[1]);
                    return;
                }
                // Spinners are matched by item text alone, not by the label: any spinner visited
                // before a matching field that holds an item whose string form equals the value is
                // switched to that item.
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;
                    for (int i = 0; i < spinner.getCount(); i++) {
                        if (parts[1].equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
                    }
                }
            }
        } else {
            tap(activity, step);
        }
    }

    private void tap(Activity activity, String label) {
        // A showing dialog wins: its positive and then its negative button are compared with the
        // label, and a match is clicked instead of anything on the activity underneath.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && label.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        // When neither a dialog button nor StandIns.tap matches, the step is only reported and the
        // run carries on.
        if (!StandIns.tap(activity, label)) System.out.println("(nothing shows \"" + label + "\")");
    }

    private void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        for (View view : StandIns.views(root)) {
            // EditTexts are printed as [hint: text] even when hidden or empty. They are checked
            // before the general TextView case, which needs the view shown and non-empty and so
            // also prints buttons.
            if (view instanceof EditText) {
                System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
            } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("{dialog} " + shadow.getTitle() + ": " + shadow.getMessage());
        }
        // The path is relative to the working directory; step 0 is the screen before any step has
        // run.
        File file = new File("target/launcher/step-" + step + ".png");
        file.getParentFile().mkdirs();
        // The bitmap takes the decor view's laid-out width and height in pixels; PNG is lossless,
        // so the quality argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file.getAbsolutePath() + ")");
    }
}
