/*
 * Walks the main screen into settings and back under Robolectric, checking that a unit choice and
 * the title_theme tap change the rebuilt main screen, and that the dark theme choice restarts it
 * in a new task, dark. The helpers tap and choose stand in for a user's finger on the preference
 * list. Each one ends with Screen.idle, so the next step sees what the click set off. The order of
 * lifecycle calls matters: main is paused and stopped before settings opens, and it is restarted
 * only after settings is destroyed, as on a device.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps a preference on the settings screen. */
    private static void tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The row's position in the list isn't known in advance, so every adapter item is compared
        // by identity with the preference for the key. A key with no row on the screen produces no
        // click.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                // onItemClick is given no list and no view; only the position matters here, and
                // the same index is passed as the id.
                screen.onItemClick(null, null, i, i);
            }
        }
        Screen.idle();
    }

    /** Taps a list preference and picks a value in its dialog. */
    private static void choose(PreferenceFragment fragment, String key, String value) {
        tap(fragment, key);
        ListPreference preference = (ListPreference) fragment.findPreference(key);
        // clickOnItem takes the index of the value among the preference's entry values, so "grams"
        // must be an entry value, not just a shown label.
        shadowOf(Screen.dialog()).clickOnItem(preference.findIndexOfValue(value));
        Screen.idle();
    }

    @Test
    public void settingsChangeUnitsViewsAndTheme() {
        // setup runs the activity through create, start and resume, like a normal launch.
        ActivityController<CalculateActivity> main = Robolectric.buildActivity(CalculateActivity.class, Screen.launchIntent()).setup();
        CalculateActivity activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The menu click only records the settings intent; the test builds SettingsActivity from
        // it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Screen.idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        // The default is checked first, so the later "grams" can only come from the choice made
        // here.
        assertEquals("grains", ((ListPreference) fragment.findPreference("mass_units")).getValue());
        choose(fragment, "mass_units", "grams");
        tap(fragment, "title_theme");
        // Settings is destroyed before main restarts, matching a back press out of it.
        settings.pause().stop().destroy();

        // Back on the main screen: a new calculator takes grams, and the main screen is rebuilt
        main.restart().resume();
        Screen.idle();
        // It finishes, so that going back can't return to its stale calculators
        assertTrue(activity.isFinishing());
        activity.addCalculator.performClick();
        assertEquals("grams", Screen.spinner(activity, 1, Screen.MASS).getSelectedItem());
        // The rebuilt main screen is started through the application, not the old activity, so it
        // is read from the application's shadow.
        Intent rebuilt = shadowOf(Screen.app()).getNextStartedActivity();
        assertEquals(CalculateActivity.class.getName(), rebuilt.getComponent().getClassName());
        main.pause().stop();
        CalculateActivity untitled = Screen.start(rebuilt);
        // Two calculators means the one added on the finishing screen carries over to the rebuilt
        // one, along with the launch's first.
        assertEquals(2, Screen.count(untitled));
        // Without titles the first row holds only the "^"
        assertEquals("^", ((android.widget.TextView) Screen.row(untitled, 0, 0).getChildAt(0)).getText().toString());

        // The dark theme starts the main screen anew, dark
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Screen.idle();
        fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        choose(fragment, "theme", untitled.getString(R.string.dark_theme));
        Intent restart = shadowOf(Screen.app()).getNextStartedActivity();
        // Only the CLEAR_TASK bit is tested, so other flags on the restart intent don't affect the
        // result.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        CalculateActivity dark = Screen.start(restart);
        assertEquals(dark.getString(R.string.dark_theme), CalculateActivity.getCurrentTheme());
        TypedValue primary = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(dark.getResources().getColor(R.color.colorPrimaryLight), primary.data);
        // No further start follows, so the dark screen didn't rebuild itself again.
        assertNull(shadowOf(Screen.app()).getNextStartedActivity());
    }
}
