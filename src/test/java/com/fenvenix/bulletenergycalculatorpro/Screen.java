/*
 * Test helpers that start CalculateActivity from the manifest's launcher intent and reach its
 * views by position. Each calculator is a LinearLayout child of activity.ll holding three
 * TableRows. Every action helper ends with idle, so posted listeners and dialogs have run before a
 * test asserts.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the manifest's launcher starts it, and the views of its calculators, for the
 * tests and the start command. Field k is 0 for mass, 1 for velocity and 2 for energy.
 */
class Screen {
    static final int MASS = 0, VELOCITY = 1, ENERGY = 2;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent that the manifest declares. */
    static Intent launchIntent() {
        // Robolectric's package manager resolves the launcher activity declared in the manifest.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Created, started and resumed with the given intent. */
    static CalculateActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        ActivityController<CalculateActivity> controller = Robolectric.buildActivity(CalculateActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static CalculateActivity launch() {
        return start(launchIntent());
    }

    /** Calculator 0 with 10 and 300 typed: in the metric locale 10 g, 300 m/s and so 450 J. */
    static CalculateActivity withValues() {
        CalculateActivity activity = launch();
        type(activity, 0, MASS, "10");
        type(activity, 0, VELOCITY, "300");
        return activity;
    }

    static void idle() {
        // Runs every task queued on the main looper, such as text watchers, spinner selections and
        // dialog setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int count(CalculateActivity activity) {
        // This counts the views shown, not the calculators list.
        return activity.ll.getChildCount();
    }

    /** Row 0: title and "^"; row 1: value fields and spinners; row 2: delete, units and notes. */
    static TableRow row(CalculateActivity activity, int calculator, int row) {
        return (TableRow) ((LinearLayout) activity.ll.getChildAt(calculator)).getChildAt(row);
    }

    static EditText field(CalculateActivity activity, int calculator, int k) {
        // Fields and spinners alternate: mass at 0, velocity at 2 and energy at 4, each followed
        // by its spinner.
        return (EditText) row(activity, calculator, 1).getChildAt(2 * k);
    }

    static Spinner spinner(CalculateActivity activity, int calculator, int k) {
        return (Spinner) row(activity, calculator, 1).getChildAt(2 * k + 1);
    }

    static TextView title(CalculateActivity activity, int calculator) {
        return (TextView) row(activity, calculator, 0).getChildAt(0);
    }

    static TextView insert(CalculateActivity activity, int calculator) {
        return (TextView) row(activity, calculator, 0).getChildAt(1);
    }

    static ImageButton delete(CalculateActivity activity, int calculator) {
        return (ImageButton) row(activity, calculator, 2).getChildAt(0);
    }

    /** The units shown under field k, with the delete icon shown. */
    static TextView units(CalculateActivity activity, int calculator, int k) {
        // The delete icon is child 0, so the unit labels sit at 1 to 3 and the notes at 4.
        return (TextView) row(activity, calculator, 2).getChildAt(1 + k);
    }

    static TextView notes(CalculateActivity activity, int calculator) {
        return (TextView) row(activity, calculator, 2).getChildAt(4);
    }

    /** Types text into a field, as one edit. */
    static void type(CalculateActivity activity, int calculator, int k, String text) {
        field(activity, calculator, k).setText(text);
        idle();
    }

    /** Picks the unit with this display name on spinner k. */
    static void pick(CalculateActivity activity, int calculator, int k, String unit) {
        Spinner spinner = spinner(activity, calculator, k);
        for (int i = 0; i < spinner.getCount(); i++) {
            // There is no break, so every matching item is selected in turn. An unknown name
            // leaves the spinner unchanged.
            if (spinner.getItemAtPosition(i).equals(unit)) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    static AlertDialog dialog() {
        // The latest AlertDialog that was created, even if it has since been dismissed.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** What the screen shows: each calculator's title, values (or "-") and units. */
    static String describe(CalculateActivity activity) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count(activity); i++) {
            TableRow top = row(activity, i, 0);
            // Without titles, the first row holds only the "^", or nothing
            boolean untitled = top.getChildCount() == 0 || top.getChildCount() == 1 && "^".contentEquals(title(activity, i).getText());
            String name = untitled ? "(no title)" : title(activity, i).getText().toString();
            text.append(String.format("%s: %s %s, %s %s, %s %s%n", name,
                    shown(field(activity, i, MASS)), spinner(activity, i, MASS).getSelectedItem(),
                    shown(field(activity, i, VELOCITY)), spinner(activity, i, VELOCITY).getSelectedItem(),
                    shown(field(activity, i, ENERGY)), spinner(activity, i, ENERGY).getSelectedItem()));
        }
        return text.toString();
    }

    private static String shown(TextView field) {
        return field.getText().length() == 0 ? "-" : field.getText().toString();
    }
}
