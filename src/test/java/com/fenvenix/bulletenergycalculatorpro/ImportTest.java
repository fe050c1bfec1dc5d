/*
 * Tests import from the menu against Robolectric's external storage. CSV files are written first.
 * The menu click must request the read permission, and a button on the info dialog opens the file
 * dialog. choose then taps entries by name in the latest dialog, so each step acts on the folder
 * that was just opened.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Menu > Import: the permission info dialog, then the file dialog from external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Creates the folder if needed and overwrites any file of that name. RulesTest uses it too.
     */
    static File write(File folder, String name, String csv) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        FileWriter writer = new FileWriter(file);
        writer.write(csv);
        writer.close();
        return file;
    }

    /** Taps the entry with this name in the file dialog. */
    private static void choose(String name) {
        // Every folder opens a new dialog, so the latest dialog is always the folder currently
        // shown.
        ListAdapter items = Screen.dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(name)) {
                shadowOf(Screen.dialog()).clickOnItem(i);
                Screen.idle();
                return;
            }
        }
        // A missing entry fails at once rather than leaving the test on the wrong folder.
        throw new AssertionError(name + " is not listed");
    }

    /** Menu > Import, OK on the info dialog, then the entries named, folder by folder. */
    private static CalculateActivity importThroughTheMenu(String... entries) {
        CalculateActivity activity = Screen.launch();
        shadowOf(activity).clickMenuItem(R.id.action_import);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Screen.press(AlertDialog.BUTTON_NEUTRAL);
        for (String entry : entries) {
            choose(entry);
        }
        return activity;
    }

    @Test
    public void importAppendsTheChosenFilesCalculators() throws IOException {
        File exports = new File(Environment.getExternalStorageDirectory(), "exports");
        // The columns are: mass, unit code, velocity, unit code, energy, unit code, decimal
        // places, title and notes. The second row leaves velocity and energy empty.
        write(exports, "saved.csv", "\"10.0\",\"grams\",\"300.0\",\"mps\",\"450.0\",\"joules\",\"2\",\"Rifle\",\"zeroed at 100 m\"\n"
                + "\"150.0\",\"grains\",\"\",\"fps\",\"\",\"foot_pound\",\"1\",\"Pistol\",\"\"\n");
        write(Environment.getExternalStorageDirectory(), "other.csv", "");
        // Into the folder, back up with "..", and in again
        CalculateActivity activity = importThroughTheMenu("exports/", "..", "exports/", "saved.csv");
        // With no locale qualifier, the launch calculator starts in grains, fps and ft-lbs. The
        // imported rows are appended after it with their own units and decimals, so 1 decimal
        // gives "150.0".
        assertEquals("Calculator 1: - grains, - fps, - ft-lbs\n"
                + "Rifle: 10.00 grams, 300.00 m/s, 450.00 joules\n"
                + "Pistol: 150.0 grains, - fps, - ft-lbs\n", Screen.describe(activity));
        assertTrue(activity.getCalculatorValues().contains("Rifle:\n10.00 grams, 300.00 m/s = 450.00 joules\nNotes:\nzeroed at 100 m\n"));
    }

    @Test
    public void aFileWithTheWrongColumnCountShowsTheInvalidImportToast() throws IOException {
        write(Environment.getExternalStorageDirectory(), "bad.csv", "\"10.0\",\"grams\",\"300.0\",\"mps\"\n");
        CalculateActivity activity = importThroughTheMenu("bad.csv");
        assertEquals(activity.getString(R.string.toast_invalid_import), ShadowToast.getTextOfLatestToast());
        // Only the launch calculator remains, because the four-column row was not imported.
        assertEquals(1, Screen.count(activity));
    }
}
