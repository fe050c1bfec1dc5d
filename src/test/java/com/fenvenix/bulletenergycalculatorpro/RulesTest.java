/*
 * Tests the rules under the main screen's jobs. Unit changes are walked through every pair, power
 * factors are checked in both directions, loadCalculators is fed good and bad CSV files, and the
 * emailed text is checked in both screen orders. Each test drives calculator 0 through the Screen
 * helpers in a metric locale.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static com.fenvenix.bulletenergycalculatorpro.Screen.ENERGY;
import static com.fenvenix.bulletenergycalculatorpro.Screen.MASS;
import static com.fenvenix.bulletenergycalculatorpro.Screen.VELOCITY;
import static com.fenvenix.bulletenergycalculatorpro.Screen.field;
import static com.fenvenix.bulletenergycalculatorpro.Screen.launch;
import static com.fenvenix.bulletenergycalculatorpro.Screen.pick;
import static com.fenvenix.bulletenergycalculatorpro.Screen.type;
import static com.fenvenix.bulletenergycalculatorpro.Screen.withValues;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the jobs: unit conversions, power factors, the import checks and the order of
 * the emailed text. Metric locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class RulesTest {

    /**
     * Picks each unit of the sequence in turn on field k, which together go through every pair
     * of units, and checks the value shown after each.
     */
    private static void walk(CalculateActivity activity, int k, String... unitsAndValues) {
        // The varargs alternate a unit name and its expected text. The unit name is also the
        // assertion message.
        for (int i = 0; i < unitsAndValues.length; i += 2) {
            pick(activity, 0, k, unitsAndValues[i]);
            assertEquals(unitsAndValues[i], unitsAndValues[i + 1], field(activity, 0, k).getText().toString());
        }
    }

    @Test
    public void massConvertsBetweenEveryPairOfUnits() {
        CalculateActivity activity = launch();
        type(activity, 0, MASS, "1000");
        // 1000 g ≈ 15432.36 gr ≈ 35.27 oz ≈ 2.20 lb = 1 kg. Coming back to grams must give 1000.00
        // every time, so rounding must not build up across the picks.
        String g = "1000.00", gr = "15432.36", oz = "35.27", lb = "2.20", kg = "1.00";
        walk(activity, MASS, "grains", gr, "ounces", oz, "lbs", lb, "kg", kg, "grams", g, "kg", kg, "lbs", lb,
                "ounces", oz, "grains", gr, "grams", g, "ounces", oz, "kg", kg, "grains", gr, "lbs", lb, "grams", g,
                "lbs", lb, "grains", gr, "kg", kg, "ounces", oz, "grams", g);
    }

    @Test
    public void velocityConvertsBetweenEveryPairOfUnits() {
        CalculateActivity activity = launch();
        type(activity, 0, VELOCITY, "100");
        // 100 m/s ≈ 328.08 fps ≈ 223.69 mph = 360 km/h.
        String mps = "100.00", fps = "328.08", mph = "223.69", kph = "360.00";
        walk(activity, VELOCITY, "fps", fps, "m/s", mps, "mph", mph, "m/s", mps, "km/h", kph, "fps", fps,
                "mph", mph, "fps", fps, "km/h", kph, "mph", mph, "km/h", kph, "m/s", mps);
    }

    @Test
    public void energyConvertsBetweenEveryPairOfUnitsPowerFactorsFromMassAndVelocity() {
        CalculateActivity activity = withValues();
        // PF imperial ≈ 154.32 gr × 984.25 fps / 1000 = 151.89. PF metric = 10 g × 300 m/s / 1000
        // = 3.00.
        String j = "450.00", ftlb = "331.90", pfi = "151.89", pfm = "3.00";
        walk(activity, ENERGY, "ft-lbs", ftlb, "joules", j, "PF imperial", pfi, "joules", j, "PF metric", pfm,
                "PF imperial", pfi, "ft-lbs", ftlb, "PF metric", pfm, "ft-lbs", ftlb, "PF imperial", pfi,
                "PF metric", pfm, "joules", j);
    }

    @Test
    public void aHeldPowerFactorGivesMassOrVelocity() {
        CalculateActivity activity = withValues();
        pick(activity, 0, ENERGY, "PF metric");
        // Hold the power factor instead of the mass
        field(activity, 0, MASS).performClick();
        field(activity, 0, ENERGY).performClick();
        type(activity, 0, VELOCITY, "150");
        // The held 3.00 with a speed of 150 m/s gives 3.00 × 1000 / 150 = 20.00 g.
        assertEquals("20.00", field(activity, 0, MASS).getText().toString());

        pick(activity, 0, ENERGY, "PF imperial");
        // Changing the unit of the held field still converts its value, as at 10 g and 300 m/s.
        assertEquals("151.89", field(activity, 0, ENERGY).getText().toString());
        type(activity, 0, VELOCITY, "300");
        assertEquals("10.00", field(activity, 0, MASS).getText().toString());
        // 5 g ≈ 77.16 gr, and 151.89 × 1000 / 77.16 ≈ 1968.5 fps.
        type(activity, 0, MASS, "5");
        // The held factor is read as shown, 151.89, so this is 599.99 rather than 600
        assertEquals("599.99", field(activity, 0, VELOCITY).getText().toString());
    }

    @Test
    public void importChecksRowsAndKeepsTheRowsBeforeABadOne() throws IOException {
        CalculateActivity activity = launch();
        File folder = activity.getFilesDir();
        String good = "\"10.0\",\"grams\",\"300.0\",\"mps\",\"450.0\",\"joules\",\"3\"\n";
        // Seven columns, without title and notes, are accepted
        assertTrue(activity.loadCalculators(ImportTest.write(folder, "seven.csv", good).getPath()));
        assertEquals("Calculator 2: 10.000 grams, 300.000 m/s, 450.000 joules", Screen.describe(activity).split("\n")[1]);
        ShadowToast.reset();
        // A missing file returns false without a toast.
        assertFalse(activity.loadCalculators(new File(folder, "missing.csv").getPath()));
        assertNull(ShadowToast.getTextOfLatestToast());

        String[] bad = {
                good.replace("\"mps\"", "\"m/s\""), // a display name, not a unit code
                good.replace("\"3\"", "\"7\""), // more than 6 decimal places
                good.replace("\"3\"", "\"x\""), // not a number
        };
        for (String row : bad) {
            ShadowToast.reset();
            // Each bad file has a good first row, which is appended before the bad second row is
            // refused with a toast.
            assertFalse(row, activity.loadCalculators(ImportTest.write(folder, "bad.csv", good + row).getPath()));
            assertEquals(row, activity.getString(R.string.toast_invalid_import), ShadowToast.getTextOfLatestToast());
        }
        // Each bad file's good first row stayed
        assertEquals(5, Screen.count(activity));
    }

    @Test
    public void emailedTextSkipsBlankCalculatorsAndFollowsTheScreenOrder() {
        CalculateActivity activity = launch();
        type(activity, 0, MASS, "1");
        activity.addCalculator.performClick();
        activity.addCalculator.performClick();
        type(activity, 2, MASS, "3");
        String line = "--------------------\n";
        // The blank calculator 2 is left out. Values keep their typed text, and the empty velocity
        // and energy show as 0.
        assertEquals(line + "Calculator 1:\n1 grams, 0 m/s = 0 joules\n" + line + "Calculator 3:\n3 grams, 0 m/s = 0 joules\n" + line,
                activity.getCalculatorValues());

        // The preference puts the newest calculator first. It is stored before onPause saves, so
        // the next launch reads both.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("calculator_order_theme", true).commit();
        activity.onPause();
        CalculateActivity top = launch();
        // The newest is shown first, and the text follows
        assertEquals("Calculator 3", Screen.title(top, 0).getText().toString());
        // After reloading, the saved mass is shown with two decimals, 3.00.
        assertEquals(line + "Calculator 3:\n3.00 grams, 0 m/s = 0 joules\n" + line + "Calculator 1:\n1.00 grams, 0 m/s = 0 joules\n" + line,
                top.getCalculatorValues());
    }
}
