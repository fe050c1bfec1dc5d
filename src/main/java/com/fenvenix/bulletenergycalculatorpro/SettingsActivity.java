/*
 * Shows the settings screen in the same theme as the main screen and restarts the main screen when
 * the theme preference changes. The activity chooses its theme first, then hosts one
 * SettingsFragment in its content area. The fragment loads two preference resources and watches
 * the "theme" key.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows every preference that CalculateActivity reads. A changed view toggle rebuilds the main
 * screen in CalculateActivity.onStart; a changed theme starts the main screen anew from here,
 * since CalculateActivity applies its theme only in onCreate.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Follow the theme of the main screen
        if (getString(R.string.dark_theme).equals(CalculateActivity.getCurrentTheme())) {
            setTheme(R.style.AppTheme_Dark);
        } else {
            setTheme(R.style.AppTheme);
        }
        // The theme is set before super.onCreate so that the window and the views built in it use
        // that theme.
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * The preferences themselves: the units, then the accuracy, the view toggles and the theme.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The units resource is loaded first, so its preferences are listed above those of the
            // general resource.
            addPreferencesFromResource(R.xml.pref_units);
            addPreferencesFromResource(R.xml.pref_general);
            // The "theme" key must be declared in one of the two resources loaded above, or
            // findPreference returns null here.
            findPreference("theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is stored once this returns, before the new main screen
                    // reads it in onCreate.
                    if (!newValue.equals(CalculateActivity.getCurrentTheme())) {
                        Context context = CalculateActivity.getAppContext();
                        Intent i = new Intent(context, CalculateActivity.class);
                        // NEW_TASK is needed because the start comes from the application context,
                        // not from an activity. CLEAR_TASK ends the old main screen and this
                        // settings screen, so only the new main screen remains.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(i);
                    }
                    // Returning true lets the preference store the new value in every case,
                    // whether or not a restart was started.
                    return true;
                }
            });
        }
    }
}
