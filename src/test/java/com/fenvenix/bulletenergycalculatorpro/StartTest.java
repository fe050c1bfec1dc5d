/*
 * Checks what a fresh launch shows: the launcher intent targets CalculateActivity, and the toolbar
 * has the app name, a logo and five menu items. The add, remove and email buttons are visible, and
 * there is one blank calculator, in imperial units by default and in metric units under a British
 * English locale.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsToolbarButtonsAndOneBlankCalculatorInImperialUnits() {
        assertEquals(CalculateActivity.class.getName(), Screen.launchIntent().getComponent().getClassName());
        CalculateActivity activity = Screen.launch();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNotNull(toolbar.getLogo());
        // Exactly five items; any count but five fails.
        assertTrue(toolbar.getMenu().size() == 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_calculator_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_calculator_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_results_button).getVisibility());
        // Each blank value is shown as "-" followed by its unit.
        assertEquals("Calculator 1: - grains, - fps, - ft-lbs\n", Screen.describe(activity));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void anyOtherLocaleStartsInMetricUnits() {
        assertEquals("Calculator 1: - grams, - m/s, - joules\n", Screen.describe(Screen.launch()));
    }
}
