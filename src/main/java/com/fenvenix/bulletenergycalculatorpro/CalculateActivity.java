package com.fenvenix.bulletenergycalculatorpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

public class CalculateActivity extends AppCompatActivity {
    private static Context mContext;
    // The permission is needed so that the user can select files for import
    private final static int REQUEST_CODE_REQUIRED_PERMISSIONS = 1;
    /**
     * These Strings will be used in all units type in all preferences. These internal codes are
     * written into the state CSV and checked on import. Renaming one makes previously saved files
     * fail to import.
     */
    protected final static String POWER_FACTOR_METRIC_UNITS = "power_factor_metric";
    protected final static String POWER_FACTOR_IMPERIAL_UNITS = "power_factor_imperial";
    protected final static String GRAMS_UNITS = "grams";
    protected final static String GRAINS_UNITS = "grains";
    protected final static String OUNCES_UNITS = "ounces";
    protected final static String MPS_UNITS = "mps";
    protected final static String FPS_UNITS = "fps";
    protected final static String JOULES_UNITS = "joules";
    protected final static String FOOT_POUNDS_UNITS = "foot_pound";
    protected final static String POUNDS_UNITS = "lbs";
    protected final static String KILOGRAMS_UNITS = "kg";
    protected final static String MPH_UNITS = "mph";
    protected final static String KPH_UNITS = "kph";
    protected final static String MASS_FIELD = "mass";
    protected final static String VELOCITY_FIELD = "velocity";
    protected final static String ENERGY_FIELD = "energy";
    protected final static int DEFAULT_DECIMAL_POINT_ACCURACY = 2;
    /**
     * Equals KG_TO_GRAINS × MPS_TO_FPS / 1000: 15432.36 × 3.2808 ≈ 50631, and / 1000 = 50.631. A
     * metric factor of 3.0 therefore becomes about 151.9.
     */
    protected final static double POWER_FACTOR_TO_IMPERIAL = 50.6310987;
    // Conversions
    protected final static double MPS_TO_FPS = 3.280839895013123;
    /**
     * This is 3.6 with floating-point error; 1 m/s is 3.6 km/h.
     */
    protected final static double MPS_TO_KPH = 3.5999999999999996;
    protected final static double MPS_TO_MPH = 2.2369362920544025;
    /**
     * 0.3048 × 3.6 = 1.09728.
     */
    protected final static double FPS_TO_KPH = 1.09728;
    protected final static double FPS_TO_MPH = 0.6818181818181819;
    protected final static double MPH_TO_KPH = 1.609344;
    protected final static double GRAMS_TO_GRAINS = 15.432358352941431;
    protected final static double GRAMS_TO_OUNCES = 0.035273961949580414;
    /**
     * Equals 1 / 437.5.
     */
    protected final static double GRAINS_TO_OUNCES = 0.002285714285714286;
    protected final static double GRAMS_TO_KILO_GRAMS = 0.001;
    protected final static double LBS_TO_KG = 0.45359237;
    protected final static double LBS_TO_OUNCES = 16;
    protected final static double LBS_TO_GRAINS = 7000;
    protected final static double LBS_TO_GRAMS = 453.59237;
    protected final static double KG_TO_OUNCES = 35.27396194958041;
    protected final static double KG_TO_GRAINS = 15432.358352941432;
    protected final static double FOOT_POUNDS_TO_JOULES = 1.3558179483314003;
    /**
     * Filled from string resources in onCreate; lookups return null before that. The maps are
     * static, so they are shared by all instances and refilled on each onCreate.
     */
    protected static Map<String, String> SPINNER_TO_INTERNAL_UNITS = new HashMap<String, String>();
    protected static Map<String, String> INTERNAL_TO_SPINNER_UNITS = new HashMap<String, String>();
    // All preferences will be kept track and if there is a change in them, then the calculator
    // will be restarted.
    private static String currentTheme;
    /**
     * Static so the values outlive an activity instance; updatePreferences compares them with the
     * stored preferences to detect changes.
     */
    private static boolean enableTitles = true;
    private static boolean enableNotes = true;
    private static boolean enableCalculatorDelete = true;
    private static boolean enableCalculatorInsert = true;
    private static boolean enableTopOrder = false;
    /**
     * Reassigned to match the theme in onCreate.
     */
    private static int warningIcon = R.drawable.ic_warning_black_48dp;
    private static int infoIcon = R.drawable.ic_info_outline_black_48dp;
    private static int mailIcon = R.drawable.ic_mail_outline_black_24dp;
    // This map, stores all calculators as String, CalculatorView. The String is used to uniquely
    // identify the calculators and match the correct one given an action.
    Map<String, CalculatorView> calculators = new LinkedHashMap<String, CalculatorView>();
    // Stores the preferences as Strings.
    String defaultMassUnits = GRAINS_UNITS;
    String defaultVelocityUnits = FPS_UNITS;
    String defaultEnergyUnits = FOOT_POUNDS_UNITS;
    int defaultDecimalPointAccuracy = DEFAULT_DECIMAL_POINT_ACCURACY;
    ScrollView sv; // Scroll view containing the LinearLayout ll.
    LinearLayout ll; // All calculators added to the screen are new children of this LinearLayout.
    ImageButton addCalculator; // Button to add a calculator to the ll LinearLayout.
    ImageButton removeLastCalculator; // Button to remove a calculator from the ll LinearLayout.
    ImageButton sendEmail; // Button to send an email of all calculators
    SharedPreferences sharedPref; // Shared Preferences variable
    Resources res; // Resources of the application
    /**
     * onPause writes "<filesDir>/calculator_states.csv", and onCreate reads the same path.
     */
    final private static String CALCULATOR_STATE_FILENAME = "calculator_states";

    /**
     * Update shared preferences and return any changes to preferences regarding calculator views.
     *
     * @return Whether or not any preferences regarding calculator views were changed.
     */
    protected boolean updatePreferences() {
        // Unit preferences hold display names and are mapped to internal codes. If a name is not
        // in the map, the value falls back to grains, fps or foot-pounds.
        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Update the stored Strings holding the preferences
        defaultMassUnits = SPINNER_TO_INTERNAL_UNITS.get(sharedPref.getString("mass_units", GRAINS_UNITS));
        defaultMassUnits = (defaultMassUnits == null ? GRAINS_UNITS : defaultMassUnits);
        defaultVelocityUnits = SPINNER_TO_INTERNAL_UNITS.get(sharedPref.getString("velocity_units", FPS_UNITS));
        defaultVelocityUnits = (defaultVelocityUnits == null ? FPS_UNITS : defaultVelocityUnits);
        defaultEnergyUnits = SPINNER_TO_INTERNAL_UNITS.get(sharedPref.getString("energy_units", FOOT_POUNDS_UNITS));
        defaultEnergyUnits = (defaultEnergyUnits == null ? FOOT_POUNDS_UNITS : defaultEnergyUnits);
        // Accuracy is stored as a string; a non-numeric value throws NumberFormatException here.
        defaultDecimalPointAccuracy = Integer.parseInt(sharedPref.getString("decimal_point_accuracy", String.valueOf(DEFAULT_DECIMAL_POINT_ACCURACY)));
        // All preferences regarding calculator views need to be initialized.
        boolean forceNotify = (enableTitles != sharedPref.getBoolean("title_theme", true) ||
                enableNotes != sharedPref.getBoolean("notes_theme", true) ||
                enableCalculatorDelete != sharedPref.getBoolean("calculator_remove_theme", true) ||
                enableCalculatorInsert != sharedPref.getBoolean("calculator_insert_theme", true) ||
                enableTopOrder != sharedPref.getBoolean("calculator_order_theme", false)
        );
        // The comparison above must run before these assignments, because it compares stored
        // preferences against the statics from the previous read.
        enableTitles = sharedPref.getBoolean("title_theme", true);
        enableNotes = sharedPref.getBoolean("notes_theme", true);
        enableCalculatorDelete = sharedPref.getBoolean("calculator_remove_theme", true);
        enableCalculatorInsert = sharedPref.getBoolean("calculator_insert_theme", true);
        enableTopOrder = sharedPref.getBoolean("calculator_order_theme", false);
        return forceNotify;
    }

    /**
     * Creates a new CalculatorView after all preferences are initialized.
     */
    protected void createNewCalculator(String massUnit, String velocityUnit, String energyUnit, String mass, String velocity, String energy, Integer decimalPointAccuracy, String title, String notes, boolean scroll) {
        // First, ensures that preferences are up to date
        updatePreferences();
        // Create and initialize a new CalculatorView
        CalculatorView cv = new CalculatorView(this, ll, massUnit, velocityUnit, energyUnit, mass, velocity, energy, decimalPointAccuracy, title, notes);
        // The key is the calculator's random UUID. The map keeps creation order, which
        // removeCalculator (newest is last) and insertCalculator both depend on.
        calculators.put(cv.id, cv);
        // In top order new calculators are added at index 0, so the view scrolls to the top
        // instead.
        if (scroll && !enableTopOrder) {
            scrollToBottom();
        } else if (scroll) {
            scrollToTop();
        }
    }

    /**
     * Scroll to the top of the screen
     */
    private void scrollToTop() {
        // Posted so the scroll runs after layout has measured the newly added child.
        sv.post(new Runnable() {
            public void run() {
                sv.smoothScrollTo(0, ll.getTop());
            }
        });
    }

    /**
     * Automatically scroll the view to the bottom
     */
    private void scrollToBottom() {
        sv.post(new Runnable() {
            public void run() {
                sv.smoothScrollTo(0, ll.getBottom());
            }
        });
    }

    /**
     * Opens a new Calculator at the position of where the @onClicked was called from
     *
     * @param id id of the calculator where the function was called from
     */
    protected void insertCalculator(String id, boolean copyCalculator) {
        // Store which calculators were removed and stored in order to re-add them later
        LinkedList<CalculatorView> removedCalculators = new LinkedList<CalculatorView>();
        // Store the selected calculator
        CalculatorView selectedCalculator = calculators.get(id);
        boolean found = false;
        // Iterate through all elements in calculators
        Iterator<Map.Entry<String, CalculatorView>> entries = calculators.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, CalculatorView> entry = entries.next();
            if (!found && entry.getKey().equals(id)) {
                // If the current calculator is the selected one, then it needs to be removed
                if (!enableTopOrder) {
                    // In bottom order the selected calculator is removed as well. The new
                    // calculator then lands at its old place, and the selected one is re-added
                    // right after it. In top order the selected one stays, and only the newer
                    // calculators shown above it are removed.
                    CalculatorView cv = entry.getValue();
                    cv.removeCalculator();
                    removedCalculators.add(cv);
                    entries.remove();
                }
                found = true;
            } else if (found) {
                CalculatorView cv = entry.getValue();
                cv.removeCalculator();
                removedCalculators.add(cv);
                entries.remove();
            }
        }
        // recreate the selected calculator
        createCalculatorFromCalculator(selectedCalculator, copyCalculator);

        // recreate all removed calculators (basically, all calculators
        // after the one the function was called from )
        for (CalculatorView cv : removedCalculators) {
            // Re-added calculators always copy their values, get new ids and go to the end of the
            // map in their original relative order. In top order each is inserted at index 0, so
            // recreating oldest first rebuilds the original stacking above the new calculator.
            createCalculatorFromCalculator(cv, true);
        }


    }

    /**
     * Method used to recreate a CalculatorView from another CalculatorView. It is used in the
     * insertCalculator method.
     *
     * @param calculatorView  Calculator View from which values will be taken. If empty, it will
     *                        just set the calculator to all default values.
     */
    private void createCalculatorFromCalculator(CalculatorView calculatorView, boolean copyCalculator) {
        // Values left null make the new CalculatorView fall back to preference defaults and a
        // numbered title.
        String mass = null;
        String velocity = null;
        String energy = null;
        String massUnit = null;
        String velocityUnit = null;
        String energyUnit = null;
        String notes = null;
        String title = null;
        Integer decimalPointAccuracy = null;
        // If the selected calculator is empty, then there is nothing to copy
        if (copyCalculator && calculatorView != null) {
            // Copies the stored full-precision value, not the rounded text. An empty field stays
            // empty in the copy.
            if (calculatorView.textMass != null && calculatorView.textMass.getText() != null && !calculatorView.textMass.getText().toString().isEmpty()) {
                mass = Double.toString(calculatorView.currentMassValue);
            }
            if (calculatorView.textVelocity != null && calculatorView.textVelocity.getText() != null && !calculatorView.textVelocity.getText().toString().isEmpty()) {
                velocity = Double.toString(calculatorView.currentVelocityValue);
            }
            if (calculatorView.textEnergy != null && calculatorView.textEnergy.getText() != null && !calculatorView.textEnergy.getText().toString().isEmpty()) {
                energy = Double.toString(calculatorView.currentEnergyValue);
            }
            notes = calculatorView.notesText;
            title = calculatorView.currentTitle;
            decimalPointAccuracy = calculatorView.currentDecimalPointAccuracy;
            massUnit = calculatorView.currentMassUnits;
            velocityUnit = calculatorView.currentVelocityUnits;
            energyUnit = calculatorView.currentEnergyUnits;
        }
        createNewCalculator(massUnit, velocityUnit, energyUnit, mass, velocity, energy, decimalPointAccuracy, title, notes, false);
    }

    /**
     * Removes the most recently added Calculator in the view.
     */
    protected void removeCalculator() {
        try {
            // If a calculator was never added, then there is nothing to remove
            if (calculators.size() == 0) {
                return;
            }
            // Remove the last calculator. The LinkedHashMap's last key is the most recently
            // created calculator; in top order it is the one shown first.
            final String keyToRemove = (String) calculators.keySet().toArray()[calculators.size() - 1];
            final CalculatorView calcToRemove = calculators.get(keyToRemove);
            // If a user is trying to remove a non-empty calculator confirm the choice.
            if (calcToRemove.textMass.getText().toString().isEmpty() &&
                    calcToRemove.textVelocity.getText().toString().isEmpty() &&
                    calcToRemove.textEnergy.getText().toString().isEmpty() &&
                    (calcToRemove.notesText == null || calcToRemove.notesText.length() == 0)) {
                // A calculator with no values and no notes is removed without asking.
                calculators.remove(keyToRemove);
                calcToRemove.removeCalculator();
            }
            // If the calculator has values, ask for confirmation for the delete
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.remove_calculator_dialog);
                builder.setMessage(calcToRemove.getCalculatorValuesAndUnits(true));
                builder.setIcon(warningIcon);
                builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { // Ok Button
                        calculators.remove(keyToRemove);
                        calcToRemove.removeCalculator(); // Remove the Calculator
                    }
                });
                builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.show();
            }
        }
        // Just in case the calculators map has no elements, go about business ...
        catch (NoSuchElementException e) {
            return;
        }
    }

    /**
     * Removes all the Calculators in memory from the view.
     */
    protected void removeAllCalculators() {
        // Remove all calculators stored in memory.
        for (CalculatorView cv : calculators.values()) {
            cv.removeCalculator();
        }
        calculators.clear();
    }

    /**
     * Retrieves the units and values of all calculators currently visible to the user and returns
     * them as a String.
     *
     * @return masses, velocities and energies of all calculator in the layout.
     */
    protected String getCalculatorValues() {
        // Retrieve all currently available calculators
        String[] ids = calculators.keySet().toArray(new String[calculators.size()]);
        // If there were no calculators, then nothing to return
        String values = "";
        // In top order the map is walked in reverse so the text follows the on-screen order.
        if (!enableTopOrder) {
            for (String key : ids) {
                String calc = calculators.get(key).getCalculatorValuesAndUnits(false);
                if (!calc.isEmpty()) {
                    values += calc + "\n";
                    values += "--------------------\n";
                }
            }
        } else {
            for (int i = ids.length - 1; i >= 0; i--) {
                String calc = calculators.get(ids[i]).getCalculatorValuesAndUnits(false);
                if (!calc.isEmpty()) {
                    values += calc + "\n";
                    values += "--------------------\n";
                }
            }
        }
        if (values.isEmpty()) {
            return "";
        }
        // Each non-empty calculator is followed by a dashed line, and one more is added in front.
        // With no values at all the result is "", which makes the email button show a toast
        // instead.
        return "--------------------\n" + values;
    }

    /**
     * WARNING: A unique file name should be used. If this function is called on different
     * Threads, avoid sharing the same unique file name as they will overwrite each other.
     *
     * @return File with the current values of Mass, Velocity and Energy of all calculators.
     */
    File captureData(String fileName) {
        // Save as CSV
        try {
            // Writes one nine-column row per calculator, in creation order: mass, mass unit,
            // velocity, velocity unit, energy, energy unit, accuracy, title, notes. This is the
            // layout loadCalculators reads. Values are raw doubles, and an empty field becomes "".
            // An existing file of the same name is overwritten, and null is returned on an I/O
            // failure.
            File file = new File(this.getFilesDir(), String.format("%s.csv", fileName));
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            // Get the current masses, velocities and energies
            List<String[]> data = new ArrayList<String[]>();
            for (CalculatorView cv : calculators.values()) {
                String mass = cv.textMass.getText().toString().isEmpty() ? "" : Double.toString(cv.currentMassValue);
                String velocity = cv.textVelocity.getText().toString().isEmpty() ? "" : Double.toString(cv.currentVelocityValue);
                String energy = cv.textEnergy.getText().toString().isEmpty() ? "" : Double.toString(cv.currentEnergyValue);
                String title = (cv.viewTitle != null) ? cv.viewTitle.getText().toString() : "";
                String notes = (cv.viewNotes == null || cv.viewNotes.getText().toString().isEmpty()) ? "" : cv.notesText;
                data.add(new String[]{mass, cv.currentMassUnits, velocity, cv.currentVelocityUnits, energy, cv.currentEnergyUnits, String.valueOf(cv.currentDecimalPointAccuracy), title, notes});
            }
            csvWrite.writeAll(data);
            csvWrite.close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves all the values for future use.
     */
    @Override
    public void onPause() {
        // Avoid having inputs fields blinking after a pause
        View base = findViewById(R.id.base);
        base.requestFocus();
        // The calculators are saved on every pause and reloaded from the same file in onCreate.
        captureData(CALCULATOR_STATE_FILENAME);
        super.onPause();
    }

    /**
     * Load all previously saved calculators from file
     *
     * @param path Path to the file from which to import calculator states
     * @return True if a file was loaded and false otherwise
     */
    protected boolean loadCalculators(String path) {
        // Returns true only if at least one row created a calculator. A missing or empty file
        // returns false, so onCreate adds a blank calculator. Loaded rows are added after any
        // calculators already on screen.
        boolean fileExists = false;
        // Read all values from previously saved file and add them to the screen
        try (CSVReader reader = new CSVReader(new FileReader(path))) {
            String[] values;
            while ((values = reader.readNext()) != null) {
                // If this is not a valid calculator file, throw an error
                if (values.length != 7 && values.length != 9) {
                    // Seven-column rows, without title and notes, are accepted alongside
                    // nine-column ones. Reading stops at the first bad row, and calculators
                    // created from earlier rows stay.
                    Toast.makeText(this, res.getString(R.string.toast_invalid_import), Toast.LENGTH_SHORT).show();
                    return false;
                }
                String massUnit = values[1];
                String velocityUnit = values[3];
                String energyUnit = values[5];
                // Units must be internal codes such as "grams", not display names.
                if (!INTERNAL_TO_SPINNER_UNITS.containsKey(massUnit) || !INTERNAL_TO_SPINNER_UNITS.containsKey(velocityUnit) || !INTERNAL_TO_SPINNER_UNITS.containsKey(energyUnit)) {
                    Toast.makeText(this, res.getString(R.string.toast_invalid_import), Toast.LENGTH_SHORT).show();
                    return false;
                }
                String mass = values[0].isEmpty() ? null : values[0];
                String velocity = values[2].isEmpty() ? null : values[2];
                String energy = values[4].isEmpty() ? null : values[4];
                try {
                    Integer decimalPointAccuracy = Integer.parseInt(values[6]);
                    // Accepted accuracy is 0 to 6 decimal places inclusive.
                    if (decimalPointAccuracy < 0 || decimalPointAccuracy > 6) {
                        Toast.makeText(this, res.getString(R.string.toast_invalid_import), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    String title = null, notes = null;
                    if (values.length == 9) {
                        title = values[7];
                        notes = values[8];
                    }
                    // Create the calculator
                    createNewCalculator(massUnit, velocityUnit, energyUnit, mass, velocity, energy, decimalPointAccuracy, title, notes, true);
                    fileExists = true;
                } catch (NumberFormatException e) {
                    Toast.makeText(this, res.getString(R.string.toast_invalid_import), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } catch (FileNotFoundException e) {
            // Do nothing if the file was not found
        } catch (IOException e) {
            // On a read error after opening, a toast is shown and whatever rows were already
            // loaded remain.
            Toast.makeText(this, res.getString(R.string.toast_invalid_import), Toast.LENGTH_LONG).show();
        }
        return fileExists;
    }

    /**
     * The listener runs on every layout pass and is never removed, so the tint is reapplied
     * whenever the overflow button is rebuilt. The button is found by its content description, and
     * the first match is cast to AppCompatImageView.
     */
    public static void setOverflowButtonColor(final Activity activity, final int defaultColor) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(defaultColor);
            }
        });
    }

    public static Context getAppContext() {
        return CalculateActivity.mContext;
    }

    public static String getCurrentTheme() {
        return currentTheme;
    }

    @Override
    protected void onStart() {
        // If the preferences regarding calculator views have changed, restart the view by opening
        // a new activity
        boolean forceNotify = updatePreferences();
        // A preference change starts a fresh CalculateActivity and finishes this one, so that
        // going back never returns to its stale calculators. mContext is the application
        // context, which needs FLAG_ACTIVITY_NEW_TASK to start an activity. The statics start at
        // their defaults, so on the first start this fires only when the stored preferences differ
        // from those defaults.
        if (forceNotify && mContext != null) {
            try {
                Intent i = new Intent(mContext, CalculateActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                finish();
            } catch (ActivityNotFoundException e) {
                // For some reason the activity does not exists. Do nothing
            }
        }
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept statically for onStart and getAppContext.
        CalculateActivity.mContext = getApplicationContext();
        res = getResources();
        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        currentTheme = sharedPref.getString("theme", res.getString(R.string.light_theme));
        if (currentTheme.equals(res.getString(R.string.dark_theme))) {
            // The theme must be set before setContentView inflates the layout. The dark theme uses
            // a black title and overflow button with white icons; the light theme is the reverse.
            setTheme(R.style.AppTheme_Dark_NoActionBar);
            setOverflowButtonColor(this, Color.BLACK);
            warningIcon = R.drawable.ic_warning_white_48dp;
            infoIcon = R.drawable.ic_info_outline_white_48dp;
            mailIcon = R.drawable.ic_mail_outline_white_24dp;
        } else {
            setTheme(R.style.AppTheme_NoActionBar);
            setOverflowButtonColor(this, Color.WHITE);
            warningIcon = R.drawable.ic_warning_black_48dp;
            infoIcon = R.drawable.ic_info_outline_black_48dp;
            mailIcon = R.drawable.ic_mail_outline_black_24dp;
        }

        setContentView(R.layout.activity_calculate);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (currentTheme.equals(res.getString(R.string.dark_theme))) {
            myToolbar.setTitleTextColor(Color.BLACK);
        } else {
            myToolbar.setTitleTextColor(Color.WHITE);
        }
        myToolbar.setLogo(R.mipmap.ic_launcher);
        setSupportActionBar(myToolbar);
        RelativeLayout layout = findViewById(R.id.content);
        // Store the maps. This will make it easier to convert units names to the correct class.
        // Both maps must be filled before loadCalculators. Import checks units against
        // INTERNAL_TO_SPINNER_UNITS, and createNewCalculator reads preferences through
        // SPINNER_TO_INTERNAL_UNITS. Both maps must list the same units.
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.grams), GRAMS_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.grains), GRAINS_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.ounces), OUNCES_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.mps), MPS_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.fps), FPS_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.joules), JOULES_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.ftpd), FOOT_POUNDS_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.pf_metric), POWER_FACTOR_METRIC_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.pf_imperial), POWER_FACTOR_IMPERIAL_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.mph), MPH_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.kph), KPH_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.lbs), POUNDS_UNITS);
        SPINNER_TO_INTERNAL_UNITS.put(res.getString(R.string.kg), KILOGRAMS_UNITS);
        INTERNAL_TO_SPINNER_UNITS.put(GRAMS_UNITS, res.getString(R.string.grams));
        INTERNAL_TO_SPINNER_UNITS.put(GRAINS_UNITS, res.getString(R.string.grains));
        INTERNAL_TO_SPINNER_UNITS.put(OUNCES_UNITS, res.getString(R.string.ounces));
        INTERNAL_TO_SPINNER_UNITS.put(MPS_UNITS, res.getString(R.string.mps));
        INTERNAL_TO_SPINNER_UNITS.put(FPS_UNITS, res.getString(R.string.fps));
        INTERNAL_TO_SPINNER_UNITS.put(JOULES_UNITS, res.getString(R.string.joules));
        INTERNAL_TO_SPINNER_UNITS.put(FOOT_POUNDS_UNITS, res.getString(R.string.ftpd));
        INTERNAL_TO_SPINNER_UNITS.put(POWER_FACTOR_METRIC_UNITS, res.getString(R.string.pf_metric));
        INTERNAL_TO_SPINNER_UNITS.put(POWER_FACTOR_IMPERIAL_UNITS, res.getString(R.string.pf_imperial));
        INTERNAL_TO_SPINNER_UNITS.put(MPH_UNITS, res.getString(R.string.mph));
        INTERNAL_TO_SPINNER_UNITS.put(KPH_UNITS, res.getString(R.string.kph));
        INTERNAL_TO_SPINNER_UNITS.put(POUNDS_UNITS, res.getString(R.string.lbs));
        INTERNAL_TO_SPINNER_UNITS.put(KILOGRAMS_UNITS, res.getString(R.string.kg));

        // Create the view for the input fields
        this.sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Initialize the LinearLayout in which to add the Calculators
        ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll); // Add the LinearLayout to the ScrollView
        // Set the default values based on the locale of the user
        switch (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0).toString() : getResources().getConfiguration().locale.toString()) {
            // Only the exact locale "en_US" gets the pref_units defaults; every other locale,
            // including other English ones, gets pref_units_metric. Because readAgain is false,
            // defaults are applied only if they were never applied before.
            case "en_US":
                PreferenceManager.setDefaultValues(this, R.xml.pref_units, false);
                break;
            default:
                PreferenceManager.setDefaultValues(this, R.xml.pref_units_metric, false);
        }
        // This is the same file that captureData(CALCULATOR_STATE_FILENAME) writes in onPause.
        String path = String.format("%s/%s.csv", this.getFilesDir(), CALCULATOR_STATE_FILENAME);
        // If nothing was loaded, one blank calculator with preference defaults is added.
        if (!loadCalculators(path)) {
            createNewCalculator(null, null, null, null, null, null, null, null, null, true);
        }

        // Add the ScrollView to the Layout
        layout.addView(sv);
        // Create a button for a new Calculator
        addCalculator = findViewById(R.id.add_calculator_button);
        addCalculator.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 createNewCalculator(null, null, null, null, null, null, null, null, null, true);
                                             }
                                         }
        );
        // Create button to remove a Calculator
        removeLastCalculator = findViewById(R.id.remove_calculator_button);
        removeLastCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCalculator();
            }
        });
        // Create a button for emailing the values of all calculators
        sendEmail = findViewById(R.id.email_results_button);
        sendEmail.setImageResource(mailIcon);
        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timestamp names both the subject and the attachment. Each email therefore
                // gets its own CSV and does not overwrite the state file.
                final String timestamp = new SimpleDateFormat(res.getString(R.string.date_time_format)).format(new Date());
                // Subject of the email
                String subject = String.format("%s %s", timestamp, res.getString(R.string.email_subject));
                // Name of the file which will be used as attachment
                String attachmentName = String.format("%s_%s", timestamp, res.getString(R.string.email_attachment));
                String values = getCalculatorValues();
                if (values.isEmpty()) {
                    Toast.makeText(view.getContext(), res.getString(R.string.empty_email_message), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, values);
                emailIntent.setType("text/csv ");
                // Save all calculator values in a csv file and attach it to the email
                File file = captureData(attachmentName); // Results will be saved here
                if (file == null) {
                    Toast.makeText(view.getContext(), res.getString(R.string.toast_save_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under one of its configured paths.
                Uri uri = FileProvider.getUriForFile(CalculateActivity.this, "com.example.bulletenergycalculatorpro", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(Intent.createChooser(emailIntent, res.getString(R.string.send_mail)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(view.getContext(), res.getString(R.string.missing_email_clients), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calculate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_feedback:
                // Send Feedback
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.feedback_email_subject));
                try {
                    startActivity(Intent.createChooser(emailIntent, res.getString(R.string.send_mail)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(CalculateActivity.this, res.getString(R.string.missing_email_clients), Toast.LENGTH_LONG).show();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_import:
                // Read calculator data from file
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Build.VERSION.SDK holds the API level as a string, and runtime requests
                    // exist only from 23. The info dialog opens together with the system request,
                    // and its OK opens the file picker whatever the user decided.
                    if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_REQUIRED_PERMISSIONS);
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setIcon(infoIcon);
                        alertDialog.setTitle(res.getString(R.string.read_permission_title));
                        alertDialog.setMessage(res.getString(R.string.read_permission_message));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, res.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        selectFile();
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }

                } else {
                    selectFile();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_remove_all:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (!calculators.isEmpty()) {
                    builder.setTitle(R.string.remove_all_dialog_title);
                    builder.setMessage(R.string.remove_all_dialog_message);
                    builder.setIcon(warningIcon);
                    builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { // Ok Button
                            removeAllCalculators();
                        }
                    });
                    builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    builder.show();

                }
                return super.onOptionsItemSelected(item);
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_rate:
                // Open this app in the Google Play Store
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Falls back to the web listing when no app handles market: links.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prompts user to select a file used to import Calculator States.
     */
    private void selectFile() {
        // The chosen path goes straight to loadCalculators. Imported calculators are appended;
        // existing ones are not cleared.
        SimpleFileDialog fileOpenDialog = new SimpleFileDialog(this, res.getString(R.string.file_choose_title), "FileOpen",
                new SimpleFileDialog.SimpleFileDialogListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                        // The code in this function will be executed when the user selects a file.
                        loadCalculators(chosenDir);
                    }
                });
        fileOpenDialog.Default_File_Name = "";
        fileOpenDialog.chooseFile_or_Dir();
    }

    /**
     * Represents the view for a single calculator.
     */
    private class CalculatorView {
        // Row containing title and insert views fields. This row is above values fields.
        TableRow trt;
        // Row containing the actual value fields (mass, velocity, energy).
        TableRow trv;
        // Row containing the units type (grains, fps, ftlb ...) and remove button.
        TableRow tru;
        // Title field.
        TextView viewTitle;
        // Button used to open a new calculator above the current one.
        TextView insertCalculator;
        // Text Views containing the types of units
        TextView viewMassUnits, viewVelocityUnits, viewEnergyUnits, viewNotes;
        // Contains user inputs and TextViews describing input fields, such as types of units
        // for mass, velocity and energy.
        LinearLayout lv, inputLayout;
        // Spinners determine the type of units for mass, velocity and energy.
        Spinner massSpinner, velocitySpinner, energySpinner;
        // Edit Text fields containing user inputs.
        EditText textMass, textVelocity, textEnergy;
        ImageButton removeCalculator;
        // Background border for the single CalculatorViews
        GradientDrawable border;
        // Current selected type of units for mass, velocity, energy and total number of decimal places.
        String currentMassUnits, currentVelocityUnits, currentEnergyUnits;
        int currentDecimalPointAccuracy;
        /**
         * Current values in the Mass, Velocity and Energy text fields. They are kept in the units
         * shown in each field, at full precision. The text only shows them rounded.
         */
        double currentMassValue = 0;
        double currentVelocityValue = 0;
        double currentEnergyValue = 0;
        // Size of energy fields
        static final int VALUE_FIELD_TEXT_SIZE = 14;
        static final int UNITS_FIELD_TEXT_SIZE = 12;
        static final int INSERT_FIELD_TEXT_SIZE = 20;
        // Title and note for calculator
        // currentTitle keeps in memory the last set title
        String currentTitle, notesText = "";
        final String id;
        // Variables used to lock a value field to prevent it from being re-calculated.
        boolean lockMass = false, lockVelocity = false, lockEnergy = false;
        // Variables needed to prevent infinite callbacks on the same text Watcher
        boolean setMass = false, setVelocity = false, setEnergy = false;
        // Activity using this constructor, used to capture the context
        Context context;


        /**
         * Constructor
         * Called every time a new calculator is created.
         *
         * @param context    Activity in which the layout is added.
         * @param layout     LinearLayout in which this Calculator will be included
         * @param massUT     Type of units for mass. This overwrites the one selected as default from the preferences.
         * @param velocityUT Type of units for velocity. This overwrites the one selected as default from the preferences.
         * @param energyUT   Type of units for energy. This overwrites the one selected as default from the preferences.
         */
        private CalculatorView(Context context, final LinearLayout layout, String massUT, String velocityUT, String energyUT, String mass, String velocity, String energy, Integer decimalPointAccuracy, String title, String notes) {
            // Random id, unique per instance; a recreated or copied calculator gets a new one.
            this.id = UUID.randomUUID().toString();
            // Save the activity context
            this.context = context;
            // Get pointer to main layout
            inputLayout = layout;
            // Initialize the default units
            currentMassUnits = (massUT == null ? defaultMassUnits : massUT);
            currentVelocityUnits = (velocityUT == null ? defaultVelocityUnits : velocityUT);
            currentEnergyUnits = (energyUT == null ? defaultEnergyUnits : energyUT);
            // Initialize the decimal accuracy
            currentDecimalPointAccuracy = (decimalPointAccuracy == null ? defaultDecimalPointAccuracy : decimalPointAccuracy);
            currentTitle = title;
            // Create card like border
            border = new GradientDrawable();
            border.setStroke(1, Color.BLACK);
            // Create a LinearLayout to which the TableRows will be attached
            lv = new LinearLayout(context);
            lv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lv.setOrientation(LinearLayout.VERTICAL);
            // setBackground exists only from API 16; older versions need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                lv.setBackgroundDrawable(border);
            } else {
                lv.setBackground(border);
            }
            lv.setPadding(5, 10, 5, 10);
            // Add the Calculator, either on top or bottom, based on user preferences
            if (!enableTopOrder) {
                inputLayout.addView(lv);
            } else {
                inputLayout.addView(lv, 0);
            }
            // Create title and insert row
            trt = new TableRow(context);
            if (enableCalculatorInsert) {
                trt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 6f));
            } else {
                trt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 6f));
            }
            trt.setPadding(0, 0, 0, 0);
            lv.addView(trt);
            viewTitle = new TextView(context);
            viewTitle.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 5f));
            viewTitle.setTextSize(VALUE_FIELD_TEXT_SIZE);
            // This calculator is not in the map yet, so the second one created gets number 2.
            // Titles are not renumbered when others are removed.
            int calculatorNo = calculators.size() + 1;
            currentTitle = ((currentTitle == null || currentTitle.length() < 1) ? res.getString(R.string.calculator) + " " + calculatorNo : currentTitle);
            viewTitle.setText(currentTitle);
            viewTitle.setTypeface(null, Typeface.BOLD);
            viewTitle.setGravity(Gravity.START | Gravity.BOTTOM);
            viewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(CalculateActivity.this);
                    alert.setTitle(res.getString(R.string.calculator_name));
                    alert.setIcon(infoIcon);
                    final EditText input = new EditText(CalculateActivity.this);
                    input.setText(viewTitle.getText().toString());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setSingleLine(true);
                    input.setLines(1);
                    input.setMaxLines(1);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(50);
                    input.setFilters(filterArray);
                    input.setGravity(Gravity.TOP | Gravity.LEFT);
                    input.setHorizontalScrollBarEnabled(false);
                    alert.setView(input);
                    // Move the cursor to the end of the text
                    input.setSelection(input.getText().length());
                    alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A blank or whitespace-only title is ignored and the previous title
                            // stays. Input is limited to 50 characters.
                            if (input.getText() != null && !input.getText().toString().trim().isEmpty()) {
                                currentTitle = input.getText().toString().trim();
                                viewTitle.setText(currentTitle);
                                viewTitle.setTypeface(null, Typeface.BOLD);
                            }
                            findViewById(R.id.base).requestFocus();
                        }
                    });
                    alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            findViewById(R.id.base).requestFocus();
                        }
                    });
                    final AlertDialog alertDialog = alert.create();
                    // Show the keyboard when the dialog opens
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                }
            });
            if (enableTitles) { // Add the field only if titles were enabled
                viewTitle.setPadding(5, 0, 0, 0);
                trt.addView(viewTitle);
            }
            if (enableCalculatorInsert) { // Add the field only if it was enabled
                insertCalculator = new TextView(context);
                insertCalculator.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                insertCalculator.setTextSize(INSERT_FIELD_TEXT_SIZE);
                insertCalculator.setText("^"); // up symbol
                insertCalculator.setTextColor(res.getColor(R.color.insertColor));
                insertCalculator.setTypeface(null, Typeface.BOLD);
                insertCalculator.setGravity(Gravity.END | Gravity.BOTTOM);
                insertCalculator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the current calculator is empty, just add a new one
                        if (textMass.getText().toString().isEmpty() && textVelocity.getText().toString().isEmpty() && textEnergy.getText().toString().isEmpty() && (notesText == null || notesText.length() == 0)) {
                            // An empty calculator gets a blank one inserted without asking.
                            // Otherwise Yes copies this calculator's values, No inserts a blank
                            // one, and Cancel does nothing.
                            insertCalculator(id, false);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.copy_calculator_dialog);
                            builder.setMessage(getCalculatorValuesAndUnits(true));
                            builder.setIcon(infoIcon);
                            builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { // Ok Button
                                    insertCalculator(CalculatorView.this.id, true);
                                }
                            });
                            builder.setNeutralButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { // Cancel Button
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { // No Button
                                    insertCalculator(CalculatorView.this.id, false);
                                }
                            });
                            builder.show();
                        }
                    }
                });
                insertCalculator.setPadding(0, 0, 50, 0);
                trt.addView(insertCalculator);
            }
            // Create value rows
            // The next row contains all Edit Text views
            trv = new TableRow(context);
            trv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 6f));
            trv.setPadding(0, 0, 0, 0);
            lv.addView(trv);
            // The next row contains all the calculator's units' Text Views
            tru = new TableRow(context);
            tru.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 10f));
            tru.setPadding(0, 0, 0, 0);
            // Add button to remove calculators only if enabled was enabled
            lv.addView(tru);
            if (enableCalculatorDelete) { // Add the field only if it was enabled
                removeCalculator = new ImageButton(context);
                removeCalculator.setImageResource(android.R.drawable.ic_delete);
                removeCalculator.setBackgroundColor(Color.TRANSPARENT);
                removeCalculator.setScaleType(ImageView.ScaleType.FIT_XY);
                removeCalculator.setLayoutParams(new TableRow.LayoutParams(0, 40, 0.5f));
                removeCalculator.setPadding(5, 0, 0, 0);
                removeCalculator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (textMass.getText().toString().isEmpty() && textVelocity.getText().toString().isEmpty() && textEnergy.getText().toString().isEmpty() && (notesText == null || notesText.length() == 0)) {
                            // A calculator with no values and no notes is removed without
                            // confirmation. Removing the map entry and detaching the view always
                            // go together.
                            calculators.remove(id).removeCalculator();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.remove_calculator_dialog);
                            builder.setMessage(getCalculatorValuesAndUnits(true));
                            builder.setIcon(warningIcon);
                            builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { // Ok Button
                                    calculators.remove(CalculatorView.this.id).removeCalculator();
                                    findViewById(R.id.base).requestFocus();
                                }
                            });
                            builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                });
                tru.addView(removeCalculator);
            }
            // Add TextViews for displaying units
            viewMassUnits = new TextView(context);
            viewMassUnits.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2.5f));
            viewMassUnits.setTextSize(UNITS_FIELD_TEXT_SIZE);
            viewMassUnits.setText(INTERNAL_TO_SPINNER_UNITS.get(currentMassUnits));
            viewMassUnits.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tru.addView(viewMassUnits);
            viewVelocityUnits = new TextView(context);
            viewVelocityUnits.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3f));
            viewVelocityUnits.setTextSize(UNITS_FIELD_TEXT_SIZE);
            viewVelocityUnits.setText(INTERNAL_TO_SPINNER_UNITS.get(currentVelocityUnits));
            viewVelocityUnits.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tru.addView(viewVelocityUnits);
            viewEnergyUnits = new TextView(context);
            viewEnergyUnits.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2f));
            viewEnergyUnits.setTextSize(UNITS_FIELD_TEXT_SIZE);
            viewEnergyUnits.setText(INTERNAL_TO_SPINNER_UNITS.get(currentEnergyUnits));
            viewEnergyUnits.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tru.addView(viewEnergyUnits);
            viewNotes = new TextView(context);
            viewNotes.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
            viewNotes.setTextSize(UNITS_FIELD_TEXT_SIZE);
            viewNotes.setText(res.getString(R.string.notes));
            notesText = notes;
            if (notesText == null || notesText.isEmpty()) {
                viewNotes.setTypeface(null, Typeface.BOLD);
            } else {
                viewNotes.setTypeface(null, Typeface.BOLD_ITALIC);
                // Underline Notes
                SpannableString spanString = new SpannableString(res.getString(R.string.notes));
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                viewNotes.setText(spanString);
            }
            viewNotes.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            viewNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(CalculateActivity.this);
                    alert.setTitle(res.getString(R.string.notes));
                    alert.setIcon(infoIcon);
                    final EditText input = new EditText(CalculateActivity.this);
                    input.setText(notesText);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setSingleLine(false);
                    input.setLines(2);
                    input.setMaxLines(10);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(500);
                    input.setFilters(filterArray);
                    input.setGravity(Gravity.TOP | Gravity.START);
                    input.setHorizontalScrollBarEnabled(false);
                    alert.setView(input);
                    // Move the cursor to the end of the text
                    input.setSelection(input.getText().length());
                    alert.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (input.getText() != null) {
                                // Notes are trimmed and capped at 500 characters. Non-empty notes
                                // turn the label bold italic and underlined so it shows that notes
                                // exist, and empty notes restore plain bold.
                                notesText = input.getText().toString().trim();
                                if (!notesText.isEmpty()) {
                                    viewNotes.setTypeface(null, Typeface.BOLD_ITALIC);
                                    // Underline Notes
                                    SpannableString spanString = new SpannableString(res.getString(R.string.notes));
                                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                                    viewNotes.setText(spanString);
                                } else {
                                    viewNotes.setText(res.getString(R.string.notes));
                                    viewNotes.setTypeface(null, Typeface.BOLD);
                                }
                                findViewById(R.id.base).requestFocus();
                            }
                        }
                    });
                    alert.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            findViewById(R.id.base).requestFocus();
                        }
                    });
                    final AlertDialog alertDialog = alert.create();
                    // The keyboard opens automatically only when there are no notes yet.
                    if (notesText == null || notesText.isEmpty()) {
                        // Show the keyboard when the dialog opens
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    alertDialog.show();
                }
            });
            if (enableNotes) {
                // Add the Notes Text only if it is set to true in preferences
                tru.addView(viewNotes);
            }
            // Add EditText to input Mass, Velocity and Energy
            textMass = new EditText(context);
            textMass.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
            trv.addView(textMass);
            massSpinner = new Spinner(context);
            massSpinner.setLayoutParams(new TableRow.LayoutParams(0, 40, 0.5f));
            trv.addView(massSpinner);
            textVelocity = new EditText(context);
            textVelocity.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
            trv.addView(textVelocity);
            velocitySpinner = new Spinner(context);
            velocitySpinner.setLayoutParams(new TableRow.LayoutParams(0, 40, 0.5f));
            trv.addView(velocitySpinner);
            textEnergy = new EditText(context);
            textEnergy.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
            trv.addView(textEnergy);
            energySpinner = new Spinner(context);
            energySpinner.setLayoutParams(new TableRow.LayoutParams(0, 40, 0.5f));
            trv.addView(energySpinner);

            // Editing of mass values
            textMass.setTextSize(VALUE_FIELD_TEXT_SIZE);
            textMass.setHint(res.getString(R.string.mass));
            textMass.setInputType(InputType.TYPE_CLASS_PHONE);
            // Restored or copied values are formatted to the accuracy before any watcher is
            // attached, so filling the field starts no calculation. A value that fails to parse
            // leaves the field empty and its value at 0.
            if (mass != null) {
                try {
                    currentMassValue = Double.parseDouble(mass);
                    textMass.setText(String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", currentMassValue));
                } catch (NumberFormatException e) {
                    // If it wasn't parsed as a double, just set the mass text field to be empty
                    currentMassValue = 0d;
                }
            }

            textMass.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // If this is an automatic change because of a direct user's input in one of the
                    // other two fields, then no need to do anything, otherwise, go on with the
                    // calculations
                    if (setMass) {
                        // The flag is one-shot. Every programmatic setText on this field sets it
                        // just before the change, and this first callback clears it and returns.
                        // That keeps converted or computed text from being read back as user
                        // input. Set it only right before exactly one text change that really
                        // happens; otherwise the next real keystroke is silently skipped.
                        setMass = !setMass;
                        return;
                    }
                    if (s != null) {
                        textMass.setBackgroundResource(0);
                        lockMass = false;
                        try {
                            currentMassValue = Double.parseDouble(textMass.getText().toString());
                        } catch (NumberFormatException e) {
                            currentMassValue = 0;
                        }

                        // Nothing is derived until a second field has text. With only mass typed,
                        // velocity and energy are left as they are.
                        if (!textVelocity.getText().toString().isEmpty() || !textEnergy.getText().toString().isEmpty()) {
                            String fieldToCalculate = ENERGY_FIELD;
                            String fieldToHold = VELOCITY_FIELD;
                            // If the Velocity Field is not set and it is not locked, then the Energy field should be locked
                            if (textVelocity.getText().toString().isEmpty() && !lockVelocity) {
                                // Velocity is empty and not held, so the energy already present is
                                // held and velocity is computed. Otherwise velocity is held and
                                // energy computed, unless the user locked energy by tapping it.
                                lockEnergy = true;
                                textEnergy.setBackgroundResource(R.drawable.edittext_bg);
                            }
                            // Otherwise, the Velocity must be locked since the Energy field is locked
                            else if (!lockEnergy) {
                                lockVelocity = true;
                                textVelocity.setBackgroundResource(R.drawable.edittext_bg);
                            }
                            // Find which of the two values are currently locked
                            if (lockVelocity) {
                                // The lock flags decide the outcome, not the defaults chosen
                                // above. The locked field is held and the remaining one is
                                // recalculated.
                                fieldToHold = VELOCITY_FIELD;
                                fieldToCalculate = ENERGY_FIELD;
                            } else if (lockEnergy) {
                                fieldToHold = ENERGY_FIELD;
                                fieldToCalculate = VELOCITY_FIELD;
                            }
                            String mass = s.toString();
                            // Reset the field to be calculated before performing the calculation
                            switch (fieldToCalculate) {
                                case VELOCITY_FIELD:
                                    // The target is zeroed in both value and text, with its skip
                                    // flag set, before calculating. parseEnergy treats a current
                                    // mass or velocity of 0 as unknown and derives it from a power
                                    // factor. A stale target value would be used instead of being
                                    // derived.
                                    currentVelocityValue = 0d;
                                    setVelocity = true;
                                    textVelocity.setText("0");
                                    break;
                                case ENERGY_FIELD:
                                    currentEnergyValue = 0d;
                                    setEnergy = true;
                                    textEnergy.setText("0");
                                    break;
                            }
                            // Only the typed mass is passed as text. Velocity and energy are read
                            // from their fields, and all units come from the spinners.
                            calculateEnergy(MASS_FIELD, fieldToHold, fieldToCalculate, mass, null, null, null, null, null);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            textMass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only the mass field hides the keyboard when it loses focus.
                    if (v.getId() == textMass.getId() && !hasFocus) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });

            textMass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A field can be locked by tapping only while neither of the other two is
                    // locked; tapping again unlocks it. The highlight background marks the held
                    // field.
                    if (!lockVelocity && !lockEnergy) {
                        lockMass = !lockMass;
                    } else {
                        return;
                    }
                    if (lockMass) {
                        v.setBackgroundResource(R.drawable.edittext_bg);
                    } else {
                        v.setBackgroundResource(0);
                    }
                }
            });
            // Set up the mass spinner menu
            ArrayAdapter<String> massAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    res.getStringArray(R.array.pref_mass_list_values));
            massSpinner.setAdapter(massAdapter);
            // Set the default value for the mass units based on the parameter passed to this function
            // The position is found by the unit's display name in the resource array.
            int massPosition = Arrays.asList(res.getStringArray(R.array.pref_mass_list_values)).indexOf(INTERNAL_TO_SPINNER_UNITS.get(currentMassUnits));
            massSpinner.setSelection(massPosition);
            massSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner's own label is made transparent because the chosen unit is shown
                    // in the units row below instead.
                    if (view != null) {
                        ((TextView) view).setTextColor(Color.TRANSPARENT);
                    }
                    String selectedUnits = SPINNER_TO_INTERNAL_UNITS.get(adapterView.getItemAtPosition(i).toString());
                    // Don't do anything, if a user touch the spinner without changing the value
                    if (currentMassUnits.equals(selectedUnits)) {
                        return;
                    }
                    // If mass was set, then convert the units.
                    if (!textMass.getText().toString().isEmpty()) {
                        // Recalculate mass. No need to repeat the same code for all other
                        // Text views conversions.
                        setMass = true;
                        // Calculate currentDecimalPointNumber
                        String newMass = calculateNewUnits(MASS_FIELD, currentMassUnits, selectedUnits);
                        // Set the new mass
                        textMass.setText(newMass);
                    }
                    // Finally update the current value of the mass units
                    viewMassUnits.setText(INTERNAL_TO_SPINNER_UNITS.get(selectedUnits));
                    // The unit is replaced only after conversion, because calculateNewUnits
                    // converts from the previous unit. Converting mass leaves velocity and energy
                    // alone, since setMass suppressed the watcher.
                    currentMassUnits = selectedUnits;
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Editing of velocity values
            textVelocity.setTextSize(VALUE_FIELD_TEXT_SIZE);
            textVelocity.setHint(res.getString(R.string.velocity));
            textVelocity.setInputType(InputType.TYPE_CLASS_PHONE);
            if (velocity != null) {
                try {
                    currentVelocityValue = Double.parseDouble(velocity);
                    textVelocity.setText(String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", currentVelocityValue));
                } catch (NumberFormatException e) {
                    // If it wasn't parsed as a double, just set the velocity text field to be empty
                    currentVelocityValue = 0d;
                }
            }
            textVelocity.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // If this is an automatic change because of a direct user's input in one of the
                    // other two fields, then no need to do anything, otherwise, go on with the
                    // calculations

                    if (setVelocity) {
                        // One-shot skip for programmatic changes; see the mass watcher.
                        setVelocity = !setVelocity;
                        return;
                    }
                    if (s != null) {
                        textVelocity.setBackgroundResource(0);
                        lockVelocity = false;
                        try {
                            currentVelocityValue = Double.parseDouble(textVelocity.getText().toString());
                        } catch (NumberFormatException e) {
                            currentVelocityValue = 0;
                        }
                        // Calculation starts only once mass or energy also has text.
                        if (!textMass.getText().toString().isEmpty() || !textEnergy.getText().toString().isEmpty()) {
                            String fieldToCalculate = ENERGY_FIELD;
                            String fieldToHold = MASS_FIELD;
                            // If the mass Field is not set and it is not locked, then the Energy field should be locked
                            if (textMass.getText().toString().isEmpty() && !lockMass) {
                                // Mass is empty and not held, so energy is held and mass is
                                // computed from velocity and energy. Otherwise mass is held and
                                // energy computed, unless energy was locked.
                                lockEnergy = true;
                                textEnergy.setBackgroundResource(R.drawable.edittext_bg);
                            }

                            // Otherwise, the Mass must be locked since the Energy field is locked
                            else if (!lockEnergy) {
                                lockMass = true;
                                textMass.setBackgroundResource(R.drawable.edittext_bg);
                            }
                            // Find which of the two values are currently locked
                            if (lockMass) {
                                fieldToHold = MASS_FIELD;
                                fieldToCalculate = ENERGY_FIELD;
                            } else if (lockEnergy) {
                                fieldToHold = ENERGY_FIELD;
                                fieldToCalculate = MASS_FIELD;
                            }
                            String velocity = s.toString();
                            // Reset the field to be calculated before performing the calculation
                            switch (fieldToCalculate) {
                                case MASS_FIELD:
                                    // As in the mass watcher, the target must be zeroed first so
                                    // that a power-factor energy derives the missing mass from
                                    // velocity rather than reusing the old mass.
                                    currentMassValue = 0d;
                                    setMass = true;
                                    textMass.setText("0");
                                    break;
                                case ENERGY_FIELD:
                                    currentEnergyValue = 0d;
                                    setEnergy = true;
                                    textEnergy.setText("0");
                                    break;
                            }
                            // Example: 300 m/s typed with 10 g held gives an energy of 450 J.
                            calculateEnergy(VELOCITY_FIELD, fieldToHold, fieldToCalculate, null, velocity, null, null, null, null);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            textVelocity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!lockMass && !lockEnergy) {
                        lockVelocity = !lockVelocity;
                    } else {
                        return;
                    }
                    if (lockVelocity) {
                        v.setBackgroundResource(R.drawable.edittext_bg);
                    } else {
                        v.setBackgroundResource(0);
                    }
                }
            });
            // Set up the velocity spinner menu
            ArrayAdapter<String> velocityAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    res.getStringArray(R.array.pref_velocity_list_values));
            velocitySpinner.setAdapter(velocityAdapter);
            // Set the default value for the velocity units based on the parameter passed to this function
            int velocityPosition = Arrays.asList(res.getStringArray(R.array.pref_velocity_list_values)).indexOf(INTERNAL_TO_SPINNER_UNITS.get(currentVelocityUnits));
            velocitySpinner.setSelection(velocityPosition);
            velocitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (view != null) {
                        ((TextView) view).setTextColor(Color.TRANSPARENT);
                    }
                    String selectedUnits = SPINNER_TO_INTERNAL_UNITS.get(adapterView.getItemAtPosition(i).toString());
                    // Don't do anything, if a user touch the spinner without changing the value
                    if (currentVelocityUnits.equals(selectedUnits)) {
                        return;
                    }
                    // If velocity was set, then convert the units.
                    if (!textVelocity.getText().toString().isEmpty()) {
                        // Recalculate velocity. No need to repeat the same code for all other
                        // Text views conversions.
                        setVelocity = true;
                        // Calculate currentDecimalPointNumber
                        String newVelocity = calculateNewUnits(VELOCITY_FIELD, currentVelocityUnits, selectedUnits);
                        // Set the new velocity
                        textVelocity.setText(newVelocity);
                    }
                    // Finally update the current value of the velocity units
                    viewVelocityUnits.setText(INTERNAL_TO_SPINNER_UNITS.get(selectedUnits));
                    currentVelocityUnits = selectedUnits;
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Editing of Energy values
            textEnergy.setTextSize(VALUE_FIELD_TEXT_SIZE);
            textEnergy.setHint(res.getString(R.string.energy));
            textEnergy.setInputType(InputType.TYPE_CLASS_PHONE);
            if (energy != null) {
                try {
                    currentEnergyValue = Double.parseDouble(energy);
                    textEnergy.setText(String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", currentEnergyValue));
                } catch (NumberFormatException e) {
                    // If it wasn't parsed as a double, just set the energy text field to be empty
                    currentEnergyValue = 0d;
                }
            }
            textEnergy.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // If this is an automatic change because of a direct user's input in one of the
                    // other two fields, then no need to do anything, otherwise, go on with the
                    // calculations
                    if (setEnergy) {
                        // One-shot skip for programmatic changes; see the mass watcher.
                        setEnergy = !setEnergy;
                        return;
                    }
                    if (s != null) {
                        textEnergy.setBackgroundResource(0);
                        lockEnergy = false;
                        try {
                            currentEnergyValue = Double.parseDouble(textEnergy.getText().toString());
                        } catch (NumberFormatException e) {
                            currentEnergyValue = 0;
                        }
                        // Calculation starts only once mass or velocity also has text.
                        if (!textVelocity.getText().toString().isEmpty() || !textMass.getText().toString().isEmpty()) {
                            String fieldToCalculate = MASS_FIELD;
                            String fieldToHold = VELOCITY_FIELD;
                            // If the Velocity Field is empty and it is not locked, then the Mass field should be locked
                            if (textVelocity.getText().toString().isEmpty() && !lockVelocity) {
                                // Velocity is empty and not held, so mass is held and velocity is
                                // computed. Otherwise velocity is held and mass computed, unless
                                // mass was locked.
                                lockMass = true;
                                textMass.setBackgroundResource(R.drawable.edittext_bg);
                            }
                            // Otherwise, the Velocity must be locked since the Mass field will be locked
                            else if (!lockMass) {
                                lockVelocity = true;
                                textVelocity.setBackgroundResource(R.drawable.edittext_bg);
                            }
                            // Find which of the two values are currently locked
                            if (lockVelocity) {
                                fieldToHold = VELOCITY_FIELD;
                                fieldToCalculate = MASS_FIELD;
                            } else if (lockMass) {
                                fieldToHold = MASS_FIELD;
                                fieldToCalculate = VELOCITY_FIELD;
                            }
                            String energy = s.toString();
                            // Reset the field to be calculated before performing the calculation
                            switch (fieldToCalculate) {
                                case VELOCITY_FIELD:
                                    currentVelocityValue = 0d;
                                    setVelocity = true;
                                    textVelocity.setText("0");
                                    break;
                                case MASS_FIELD:
                                    // Zeroing the target first lets a power-factor energy derive
                                    // the missing mass or velocity. Setting the flag keeps this
                                    // "0" from being treated as typed input.
                                    currentMassValue = 0d;
                                    setMass = true;
                                    textMass.setText("0");
                                    break;
                            }
                            // Example: 450 J typed with 300 m/s held gives a mass of 10 g.
                            calculateEnergy(ENERGY_FIELD, fieldToHold, fieldToCalculate, null, null, energy, null, null, null);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Set up the Energy spinner menu
            ArrayAdapter<String> energyAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    res.getStringArray(R.array.pref_energy_list_values));
            energySpinner.setAdapter(energyAdapter);
            // Set the default value for the energy units based on the parameter passed to this function
            int energyPosition = Arrays.asList(res.getStringArray(R.array.pref_energy_list_values)).indexOf(INTERNAL_TO_SPINNER_UNITS.get(currentEnergyUnits));
            energySpinner.setSelection(energyPosition);
            energySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (view != null) {
                        ((TextView) view).setTextColor(Color.TRANSPARENT);
                    }
                    String selectedUnits = SPINNER_TO_INTERNAL_UNITS.get(adapterView.getItemAtPosition(i).toString());
                    // Don't do anything, if a user touch the spinner without changing the value
                    if (currentEnergyUnits.equals(selectedUnits)) {
                        return;
                    }
                    // In order to be able to convert the power factor to foot pounds and joules,
                    // make sure that mass and velocity are set prior to converting to foot pounds
                    if ((selectedUnits.equals(POWER_FACTOR_IMPERIAL_UNITS) || selectedUnits.equals(POWER_FACTOR_METRIC_UNITS) || currentEnergyUnits.equals(POWER_FACTOR_IMPERIAL_UNITS) || currentEnergyUnits.equals(POWER_FACTOR_METRIC_UNITS)) &&
                            (textMass.getText().toString().isEmpty() || textVelocity.getText().toString().isEmpty())
                            ) {
                        // A power factor needs both mass and velocity, whether converting to it or
                        // back from it. Reverting to the old unit re-enters onItemSelected, which
                        // returns at once because the units match.
                        energySpinner.setSelection(Arrays.asList(res.getStringArray(R.array.pref_energy_list_values)).indexOf(INTERNAL_TO_SPINNER_UNITS.get(currentEnergyUnits)));
                        Toast.makeText(CalculateActivity.this, res.getString(R.string.toast_mass_velocity_missing), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If energy was set, then convert the units.
                    if (!textEnergy.getText().toString().isEmpty()) {
                        // Recalculate energy. No need to repeat the same code for all other
                        // Text views conversions.
                        setEnergy = true;
                        // Calculate currentDecimalPointNumber
                        String newEnergy = calculateNewUnits(ENERGY_FIELD, currentEnergyUnits, selectedUnits);
                        // Set the new energy
                        textEnergy.setText(newEnergy);
                    }
                    // Finally update the current value of the energy units
                    viewEnergyUnits.setText(INTERNAL_TO_SPINNER_UNITS.get(selectedUnits));
                    currentEnergyUnits = selectedUnits;
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            textEnergy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!lockVelocity && !lockMass) {
                        lockEnergy = !lockEnergy;
                    } else {
                        return;
                    }
                    if (lockEnergy) {
                        v.setBackgroundResource(R.drawable.edittext_bg);
                    } else {
                        v.setBackgroundResource(0);
                    }
                }
            });

        }

        @NonNull
        private String getCalculatorValuesAndUnits(boolean showEmptyCalculator) {
            if (!showEmptyCalculator && (textMass.getText().toString().isEmpty() && textVelocity.getText().toString().isEmpty() && textEnergy.getText().toString().isEmpty() && (notesText == null || notesText.length() == 0))) {
                return "";
            }
            // Contains title up until where the first comma is
            String titleString = ((viewTitle != null && viewTitle.getText().toString().length() != 0) ? viewTitle.getText().toString() + ":\n" : "");
            // Contains notes
            String noteString = ((notesText != null && notesText.length() != 0) ? "\nNotes:\n" + notesText : "");
            return titleString + String.format("%s %s, %s %s = %s %s",
                    (textMass.getText().toString().isEmpty() ? 0 : textMass.getText().toString()),
                    massSpinner.getSelectedItem(),
                    (textVelocity.getText().toString().isEmpty() ? 0 : textVelocity.getText().toString()),
                    velocitySpinner.getSelectedItem(),
                    (textEnergy.getText().toString().isEmpty() ? 0 : textEnergy.getText().toString()),
                    energySpinner.getSelectedItem()) + noteString;
        }

        /**
         * Removes a calculator.
         * This does not remove the calculator from memory because it needs to be stored in order to
         * be used in other operations and should be removed accordingly.
         */
        private void removeCalculator() {
            // Only detaches the view; callers remove the map entry. Calling it on an already
            // detached view does nothing, since its parent is null.
            ViewGroup parent = (ViewGroup) lv.getParent();
            if (parent != null) {
                parent.removeView(lv);
            }
        }

        /**
         * Convert mass from massUT to the Desired type.
         *
         * @param mass   Mass value to convert
         * @param massUT Type of units from where conversion will take place
         * @return Value of mass converted in the desired units. Make sure the appropriate desired
         * units type is provided.
         */
        private double parseMass(double mass, String massUT, String desiredUT) {
            // An unknown source unit returns the mass unchanged, and an unknown target gives 0.
            // Example: 10 g × 15.432 = 154.32 grains, and 154.32 grains / 15432.36 = 0.01 kg.
            if (massUT.equals(GRAMS_UNITS)) {
                switch (desiredUT) {
                    case GRAMS_UNITS:
                        break;
                    case GRAINS_UNITS:
                        mass *= GRAMS_TO_GRAINS;
                        break;
                    case OUNCES_UNITS:
                        mass *= GRAMS_TO_OUNCES;
                        break;
                    case POUNDS_UNITS:
                        mass /= LBS_TO_GRAMS;
                        break;
                    case KILOGRAMS_UNITS:
                        mass *= GRAMS_TO_KILO_GRAMS;
                        break;
                    default:
                        mass = 0;
                }
            } else if (massUT.equals(GRAINS_UNITS)) {
                switch (desiredUT) {
                    case GRAMS_UNITS:
                        mass /= GRAMS_TO_GRAINS;
                        break;
                    case GRAINS_UNITS:
                        break;
                    case OUNCES_UNITS:
                        mass *= GRAINS_TO_OUNCES;
                        break;
                    case POUNDS_UNITS:
                        mass /= LBS_TO_GRAINS;
                        break;
                    case KILOGRAMS_UNITS:
                        mass /= KG_TO_GRAINS;
                        break;
                    default:
                        mass = 0;
                }
            } else if (massUT.equals(OUNCES_UNITS)) {
                switch (desiredUT) {
                    case GRAMS_UNITS:
                        mass /= GRAMS_TO_OUNCES;
                        break;
                    case GRAINS_UNITS:
                        // Dividing by GRAINS_TO_OUNCES multiplies by 437.5, so 1 oz becomes 437.5
                        // grains.
                        mass /= GRAINS_TO_OUNCES;
                        break;
                    case OUNCES_UNITS:
                        break;
                    case POUNDS_UNITS:
                        mass /= LBS_TO_OUNCES;
                        break;
                    case KILOGRAMS_UNITS:
                        mass /= KG_TO_OUNCES;
                        break;
                    default:
                        mass = 0;
                }
            } else if (massUT.equals(POUNDS_UNITS)) {
                switch (desiredUT) {
                    case GRAMS_UNITS:
                        mass *= LBS_TO_GRAMS;
                        break;
                    case GRAINS_UNITS:
                        mass *= LBS_TO_GRAINS;
                        break;
                    case OUNCES_UNITS:
                        mass *= LBS_TO_OUNCES;
                        break;
                    case POUNDS_UNITS:
                        break;
                    case KILOGRAMS_UNITS:
                        mass *= LBS_TO_KG;
                        break;
                    default:
                        mass = 0;
                }
            } else if (massUT.equals(KILOGRAMS_UNITS)) {
                switch (desiredUT) {
                    case GRAMS_UNITS:
                        mass /= GRAMS_TO_KILO_GRAMS;
                        break;
                    case GRAINS_UNITS:
                        mass *= KG_TO_GRAINS;
                        break;
                    case OUNCES_UNITS:
                        mass *= KG_TO_OUNCES;
                        break;
                    case POUNDS_UNITS:
                        mass /= LBS_TO_KG;
                        break;
                    case KILOGRAMS_UNITS:
                        break;
                    default:
                        mass = 0;
                }
            }
            return mass;
        }

        /**
         * Convert velocity from velocityUT to the Desired type.
         *
         * @param velocity   velocity value to convert
         * @param velocityUT Type of units from where conversion will take place
         * @return Value of velocity converted in the desired units. Make sure the appropriate desired
         * units type is provided.
         */
        private double parseVelocity(double velocity, String velocityUT, String desiredUT) {
            // An unknown source unit returns the velocity unchanged, and an unknown target gives
            // 0. Example: 300 m/s × 3.2808 = 984.25 fps, and 984.25 fps × 1.09728 = 1080 km/h.
            if (velocityUT.equals(MPS_UNITS)) {
                switch (desiredUT) {
                    case MPS_UNITS:
                        break;
                    case FPS_UNITS:
                        velocity *= MPS_TO_FPS;
                        break;
                    case KPH_UNITS:
                        velocity *= MPS_TO_KPH;
                        break;
                    case MPH_UNITS:
                        velocity *= MPS_TO_MPH;
                        break;
                    default:
                        velocity = 0;
                }
            } else if (velocityUT.equals(FPS_UNITS)) {
                switch (desiredUT) {
                    case MPS_UNITS:
                        velocity /= MPS_TO_FPS;
                        break;
                    case FPS_UNITS:
                        break;
                    case KPH_UNITS:
                        velocity *= FPS_TO_KPH;
                        break;
                    case MPH_UNITS:
                        velocity *= FPS_TO_MPH;
                        break;
                    default:
                        velocity = 0;
                }
            } else if (velocityUT.equals(KPH_UNITS)) {
                switch (desiredUT) {
                    case MPS_UNITS:
                        velocity /= MPS_TO_KPH;
                        break;
                    case FPS_UNITS:
                        velocity /= FPS_TO_KPH;
                        break;
                    case KPH_UNITS:
                        break;
                    case MPH_UNITS:
                        velocity /= MPH_TO_KPH;
                        break;
                    default:
                        velocity = 0;
                }
            } else if (velocityUT.equals(MPH_UNITS)) {
                switch (desiredUT) {
                    case MPS_UNITS:
                        velocity /= MPS_TO_MPH;
                        break;
                    case FPS_UNITS:
                        velocity /= FPS_TO_MPH;
                        break;
                    case KPH_UNITS:
                        velocity *= MPH_TO_KPH;
                        break;
                    case MPH_UNITS:
                        break;
                    default:
                        velocity = 0;
                }
            }
            return velocity;
        }

        /**
         * Convert energy from energyUT to the Desired type.
         *
         * @param energy   energy value to convert
         * @param energyUT Type of units from where conversion will take place
         * @return Value of energy converted in the desired units. Make sure the appropriate desired
         * units type is provided.
         */
        private double parseEnergy(double energy, String energyUT, String desiredUT) {
            double readEnergy;
            // Power Factor cannot be converted directly and it requires a velocity and mass to be
            // parsed.
            if ((desiredUT.equals(POWER_FACTOR_METRIC_UNITS) || desiredUT.equals(POWER_FACTOR_IMPERIAL_UNITS))) {
                // Convert velocity and mass to needed units before conversion
                double currentMass = parseMass(currentMassValue, currentMassUnits, GRAMS_UNITS) * GRAMS_TO_KILO_GRAMS;
                double currentVelocity = parseVelocity(currentVelocityValue, currentVelocityUnits, MPS_UNITS);
                // Converting to a power factor ignores the energy argument. It is always mass in
                // kg times velocity in m/s, taken from the current fields. Example: 10 g at 300
                // m/s gives 0.01 × 300 = 3.0 metric, and × 50.631 ≈ 151.9 imperial.
                readEnergy = currentMass * currentVelocity;
                if (desiredUT.equals(POWER_FACTOR_IMPERIAL_UNITS)) {
                    readEnergy *= POWER_FACTOR_TO_IMPERIAL;
                }
            } else {
                switch (energyUT) {
                    case POWER_FACTOR_METRIC_UNITS:
                    case POWER_FACTOR_IMPERIAL_UNITS:
                        // Convert velocity and mass to needed units before conversion
                        double mass = parseMass(currentMassValue, currentMassUnits, GRAMS_UNITS) * GRAMS_TO_KILO_GRAMS;
                        double velocity = parseVelocity(currentVelocityValue, currentVelocityUnits, MPS_UNITS);
                        readEnergy = energy;
                        // If the mass or the velocity are unknown, an imperial power factor
                        // first needs to be converted to metric.
                        if ((mass == 0 || velocity == 0) && energyUT.equals(POWER_FACTOR_IMPERIAL_UNITS)) {
                            // When mass and velocity are both known, the factor itself is not used
                            // at all, because energy comes straight from them. The stored factor
                            // only matters when one of them is 0, and then it must be metric
                            // first.
                            readEnergy /= POWER_FACTOR_TO_IMPERIAL;
                        }
                        // If the mass is unknown, determine it from the power factor
                        if (mass == 0) {
                            // Example: a metric factor of 3.0 at 300 m/s gives a mass of 3.0 / 300
                            // = 0.01 kg. Energy is then ½ × 0.01 × 300² = 450 J, or 450 / 1.3558 ≈
                            // 331.9 ft·lb.
                            mass = readEnergy / velocity;
                        }
                        // Calculate energy in metric units, determining the velocity from the
                        // power factor if it is unknown
                        readEnergy = mass * 0.5 * Math.pow(velocity == 0 ? readEnergy / mass : velocity, 2d);

                        // Finally convert to desired units
                        switch (desiredUT) {
                            // From a power factor, only joules and foot-pounds are valid targets;
                            // any other target unit yields 0.
                            case JOULES_UNITS:
                                break;
                            case FOOT_POUNDS_UNITS:
                                readEnergy /= FOOT_POUNDS_TO_JOULES;
                                break;
                            default:
                                readEnergy = 0;
                        }
                        break;
                    // Example: 100 ft·lb × 1.3558 = 135.58 J.
                    case FOOT_POUNDS_UNITS:
                        switch (desiredUT) {
                            case JOULES_UNITS:
                                readEnergy = energy * FOOT_POUNDS_TO_JOULES;
                                break;
                            case FOOT_POUNDS_UNITS:
                                readEnergy = energy;
                                break;
                            default:
                                readEnergy = 0;
                        }
                        break;
                    case JOULES_UNITS:
                        switch (desiredUT) {
                            case JOULES_UNITS:
                                readEnergy = energy;
                                break;
                            case FOOT_POUNDS_UNITS:
                                readEnergy = energy / FOOT_POUNDS_TO_JOULES;
                                break;
                            default:
                                readEnergy = 0;
                        }
                        break;
                    // An unrecognised source unit yields 0 rather than passing the value through,
                    // unlike parseMass and parseVelocity.
                    default:
                        readEnergy = 0;
                }
            }
            return readEnergy;
        }

        /**
         * Furnishes the missing field (energy, velocity or mass).
         * If one of the fields is missing in the original input, then the returned value will be 0.
         *
         * @param modifiedField Field adjusted by a user (mass, velocity or energy).
         * @param knownField    Field that is held constant (mass, velocity or energy fields). This is not ever inputted by the user and should be one of those 3 values.
         * @param targetField   Field that is being calculated (mass, velocity or energy fields).
         * @param mass          Value of mass.
         * @param massUnit      Units for the mass. Make sure to use a unit defined in this class.
         * @param velocity      Value of velocity.
         * @param velocityUnit  Units for the velocity. Make sure to use a unit defined in this class.
         * @param energy        Value of energy.
         * @param energyUnit    Units for the energy. Make sure to use a unit defined in this class.
         */
        private double calculateEnergy(String modifiedField, String knownField, String targetField, double mass, String massUnit, double velocity, String velocityUnit, double energy, String energyUnit) {
            double result = 0;
            if (targetField.equals(ENERGY_FIELD)) {
                // Mass and velocity are stored in their display units before converting. When
                // energyUnit is a power factor, parseEnergy computes the factor from these current
                // values and not from result. Example: 10 g at 300 m/s gives 0.01 kg, so ½ × 0.01
                // × 300² = 450 J.
                currentMassValue = mass;
                currentVelocityValue = velocity;
                mass = parseMass(mass, massUnit, GRAMS_UNITS) * GRAMS_TO_KILO_GRAMS;
                velocity = parseVelocity(velocity, velocityUnit, MPS_UNITS);
                // For the ease of calculation, always convert to Joules and convert back later
                result = 0.5 * mass * Math.pow(velocity, 2d);
                result = parseEnergy(result, JOULES_UNITS, energyUnit);
                currentEnergyValue = result;
            } else if (targetField.equals(MASS_FIELD)) {
                // currentMassValue is not updated until the end. The watcher already zeroed it,
                // which is what lets a power-factor energy derive the mass. Example: 450 J at 300
                // m/s gives 2 × 450 / 90000 = 0.01 kg, then / 0.001 = 10 g.
                currentVelocityValue = velocity;
                currentEnergyValue = energy;
                velocity = parseVelocity(velocity, velocityUnit, MPS_UNITS);
                energy = parseEnergy(energy, energyUnit, JOULES_UNITS);
                // For the ease of calculation, always convert to Grams and convert back later
                result = 2f * energy / Math.pow(velocity, 2);
                result /= GRAMS_TO_KILO_GRAMS; // In grams now
                result = parseMass(result, GRAMS_UNITS, massUnit);
                currentMassValue = result;
            } else if (targetField.equals(VELOCITY_FIELD)) {
                currentMassValue = mass;
                currentEnergyValue = energy;
                mass = parseMass(mass, massUnit, GRAMS_UNITS) * GRAMS_TO_KILO_GRAMS;
                energy = parseEnergy(energy, energyUnit, JOULES_UNITS);
                // Example: 450 J with 10 g gives 2 × 450 / 0.01 = 90000, and √90000 = 300 m/s.
                // currentVelocityValue was zeroed by the watcher, so a power-factor energy derives
                // velocity as factor / mass.
                result = 2f * energy / mass;
                // A zero, negative or NaN quotient fails this test; NaN comes from 0 energy over 0
                // mass. In those cases velocity becomes 0 instead of the square root of a negative
                // number or of NaN.
                if (!(result > 0))
                    result = 0;
                else {
                    result = Math.sqrt(result);
                    result = parseVelocity(result, MPS_UNITS, velocityUnit);
                }
                currentVelocityValue = result;
            }
            return result;
        }

        /**
         * Wrapper for the calculation over the EditText views.
         */
        private void calculateEnergy(String modifiedField, String knownField, String targetField, String mass, String velocity, String energy, String massUnit, String velocityUnit, String energyUnit) {
            // Null value strings mean "read the field's text", and null units mean "take the
            // spinner's selection". The watchers always pass null units, so the current unit
            // fields are re-synced from the spinners on every calculation.
            double massNumber;
            double velocityNumber;
            double energyNumber;
            String massText = mass == null ? textMass.getText().toString() : mass;
            String velocityText = velocity == null ? textVelocity.getText().toString() : velocity;
            String energyText = energy == null ? textEnergy.getText().toString() : energy;
            massUnit = massUnit == null ? SPINNER_TO_INTERNAL_UNITS.get(String.valueOf(massSpinner.getSelectedItem())) : massUnit;
            currentMassUnits = massUnit;
            velocityUnit = velocityUnit == null ? SPINNER_TO_INTERNAL_UNITS.get(String.valueOf(velocitySpinner.getSelectedItem())) : velocityUnit;
            currentVelocityUnits = velocityUnit;
            energyUnit = energyUnit == null ? SPINNER_TO_INTERNAL_UNITS.get(String.valueOf(energySpinner.getSelectedItem())) : energyUnit;
            currentEnergyUnits = energyUnit;

            // The field being calculated is always read as 0, whatever its text shows.
            if (targetField.equals(MASS_FIELD) || massText.isEmpty()) {
                massNumber = 0;
            } else {
                try {
                    massNumber = Double.parseDouble(massText);
                } catch (NumberFormatException e) {
                    // When a non-calculated field fails to parse, its last character is removed
                    // and the calculation is abandoned. The phone input type lets non-numeric
                    // symbols through. The deletion is a real edit, so that field's watcher runs
                    // again with the shorter text.
                    int length = textMass.getText().length();
                    if (length == 0) {
                        textMass.setText("");
                    } else {
                        textMass.getText().delete(length - 1, length);
                    }
                    return;
                }
            }
            if (targetField.equals(VELOCITY_FIELD) || velocityText.isEmpty()) {
                velocityNumber = 0;
            } else {
                try {
                    velocityNumber = Double.parseDouble(velocityText);
                } catch (NumberFormatException e) {
                    int length = textVelocity.getText().length();
                    if (length == 0) {
                        textVelocity.setText("");
                    } else {
                        textVelocity.getText().delete(length - 1, length);
                    }
                    return;
                }
            }
            if (targetField.equals(ENERGY_FIELD) || energyText.isEmpty()) {
                energyNumber = 0;
            } else {
                try {
                    energyNumber = Double.parseDouble(energyText);
                } catch (NumberFormatException e) {
                    int length = textEnergy.getText().length();
                    if (length == 0) {
                        textEnergy.setText("");
                    } else {
                        textEnergy.getText().delete(length - 1, length);
                    }
                    return;
                }
            }
            double newValue = calculateEnergy(modifiedField, knownField, targetField, massNumber, massUnit, velocityNumber, velocityUnit, energyNumber, energyUnit);
            // The result is shown rounded to currentDecimalPointAccuracy places; with 2, 450
            // becomes "450.00". The flag is set first so that this setText does not start another
            // calculation.
            switch (targetField) {
                case MASS_FIELD:
                    setMass = true;
                    textMass.setText(String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", newValue));
                    break;
                case VELOCITY_FIELD:
                    setVelocity = true;
                    textVelocity.setText(String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", newValue));
                    break;
                case ENERGY_FIELD:
                    setEnergy = true;
                    textEnergy.setText(String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", newValue));
                    break;
            }
        }

        /**
         * Calculates the new value of mass, velocity or energy when units are changed.
         *
         * @param field     Field to update
         * @param currentUT Current units
         * @param desiredUT Units to update mass, velocity or energy
         * @return String representation (with given decimal places) of the given field in the desired units.
         */
        private String calculateNewUnits(String field, String currentUT, String desiredUT) {
            // The stored full-precision value is converted, not the rounded text, so switching
            // units back and forth does not pile up rounding. Example: 10 g to grains shows
            // "154.32" while the stored value stays 154.3235835.
            double newValue = 0;
            try {
                switch (field) {
                    case MASS_FIELD:
                        newValue = parseMass(currentMassValue, currentUT, desiredUT);
                        currentMassValue = newValue;
                        break;
                    case VELOCITY_FIELD:
                        newValue = parseVelocity(currentVelocityValue, currentUT, desiredUT);
                        currentVelocityValue = newValue;
                        break;
                    case ENERGY_FIELD:
                        newValue = parseEnergy(currentEnergyValue, currentUT, desiredUT);
                        currentEnergyValue = newValue;
                        break;
                }
            } catch (NumberFormatException e) {
                return "";
            }
            return String.format(Locale.US, "%." + currentDecimalPointAccuracy + "f", newValue);
        }


    }

}
