/*
 * Robolectric tests that drive CalculateActivity through the Screen helpers. Each test launches
 * the screen, then types into fields, picks units, clicks views, menu items or dialog buttons.
 * After each action it drains the main looper and checks field text, the Screen.describe summary,
 * toasts, the latest dialog or the intent that was started. The class qualifier gives a British
 * locale and so metric starting units. One test swaps in a German locale.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.fenvenix.bulletenergycalculatorpro.Screen.ENERGY;
import static com.fenvenix.bulletenergycalculatorpro.Screen.MASS;
import static com.fenvenix.bulletenergycalculatorpro.Screen.VELOCITY;
import static com.fenvenix.bulletenergycalculatorpro.Screen.count;
import static com.fenvenix.bulletenergycalculatorpro.Screen.dialog;
import static com.fenvenix.bulletenergycalculatorpro.Screen.field;
import static com.fenvenix.bulletenergycalculatorpro.Screen.idle;
import static com.fenvenix.bulletenergycalculatorpro.Screen.launch;
import static com.fenvenix.bulletenergycalculatorpro.Screen.pick;
import static com.fenvenix.bulletenergycalculatorpro.Screen.press;
import static com.fenvenix.bulletenergycalculatorpro.Screen.title;
import static com.fenvenix.bulletenergycalculatorpro.Screen.type;
import static com.fenvenix.bulletenergycalculatorpro.Screen.withValues;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the main screen, each through CalculateActivity as the manifest starts it. Metric
 * locale: calculators start in grams, m/s and joules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class CalculateActivityTest {

    private static String text(CalculateActivity activity, int calculator, int k) {
        return field(activity, calculator, k).getText().toString();
    }

    /**
     * The idle step runs the work that the click posted, such as listeners and dialogs, before the
     * test checks anything.
     */
    private static void click(android.view.View view) {
        view.performClick();
        idle();
    }

    @Test
    public void calculateTheThirdValueFromAnyTwo() {
        CalculateActivity activity = withValues();
        // 10 g and 300 m/s give 0.5 × 0.010 kg × 300² = 450 J, shown with two decimals.
        assertEquals("450.00", text(activity, 0, ENERGY));
        // A character that does not parse is taken back out, and the result stays
        type(activity, 0, VELOCITY, "300x");
        // "300x" does not parse, so the field falls back to "300" and the energy is unchanged.
        assertEquals("300", text(activity, 0, VELOCITY));
        assertEquals("450.00", text(activity, 0, ENERGY));

        // Each added calculator is appended, so the new one is index 1, then index 2.
        click(activity.addCalculator);
        type(activity, 1, VELOCITY, "300");
        type(activity, 1, ENERGY, "450");
        // m = 2E / v² = 900 / 90000 = 0.010 kg, shown as 10.00 g.
        assertEquals("10.00", text(activity, 1, MASS));

        click(activity.addCalculator);
        type(activity, 2, MASS, "10");
        type(activity, 2, ENERGY, "450");
        // v = √(2E / m) = √(900 / 0.010) = 300 m/s.
        assertEquals("300.00", text(activity, 2, VELOCITY));
    }

    @Test
    public void tappingAFieldHoldsItSoTheOtherIsRecalculated() {
        CalculateActivity activity = withValues();
        EditText mass = field(activity, 0, MASS), energy = field(activity, 0, ENERGY);
        // Mass starts out held, which shows as a GradientDrawable border.
        assertTrue(mass.getBackground() instanceof GradientDrawable);
        // Energy can't be held while mass is
        click(energy);
        assertFalse(energy.getBackground() instanceof GradientDrawable);
        click(mass);
        // Clicking the held mass releases it, and its background is cleared to null.
        assertNull(mass.getBackground());
        click(energy);
        assertTrue(energy.getBackground() instanceof GradientDrawable);
        type(activity, 0, VELOCITY, "600");
        assertEquals("450.00", text(activity, 0, ENERGY));
        // With energy held at 450 J, a speed of 600 m/s gives m = 900 / 360000 = 0.0025 kg, shown
        // as 2.50 g.
        assertEquals("2.50", text(activity, 0, MASS));
    }

    /**
     * The method's qualifier replaces the class one. A German locale would normally write
     * "450,00", so this test checks that points are shown and that the held energy is read back as
     * 450.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void aCommaDecimalLocaleStillShowsPointsThatAHeldFieldReads() {
        CalculateActivity activity = withValues();
        assertEquals("450.00", text(activity, 0, ENERGY));
        click(field(activity, 0, MASS));
        click(field(activity, 0, ENERGY));
        type(activity, 0, VELOCITY, "600");
        assertEquals("2.50", text(activity, 0, MASS));
        assertEquals("450.00", text(activity, 0, ENERGY));
    }

    @Test
    public void changingUnitsConvertsTheValueShown() {
        CalculateActivity activity = withValues();
        pick(activity, 0, MASS, "grains");
        pick(activity, 0, VELOCITY, "fps");
        pick(activity, 0, ENERGY, "ft-lbs");
        // substring(14) drops the 14 characters of "Calculator 1: ". The expected values are 10 g
        // ≈ 154.32 grains, 300 m/s ≈ 984.25 fps and 450 J ≈ 331.90 ft-lbs.
        assertEquals("154.32 grains, 984.25 fps, 331.90 ft-lbs\n", Screen.describe(activity).substring(14));
        assertEquals("grains", Screen.units(activity, 0, MASS).getText().toString());
        pick(activity, 0, ENERGY, "PF metric");
        // The expected 3.00 equals 10 g × 300 m/s / 1000.
        assertEquals("3.00", text(activity, 0, ENERGY));

        // A power factor needs mass and velocity
        click(activity.addCalculator);
        type(activity, 1, MASS, "10");
        pick(activity, 1, ENERGY, "PF imperial");
        assertEquals(activity.getString(R.string.toast_mass_velocity_missing), ShadowToast.getTextOfLatestToast());
        // With no velocity, the power factor pick is refused with a toast, and the spinner goes
        // back to joules.
        assertEquals("joules", Screen.spinner(activity, 1, ENERGY).getSelectedItem());
    }

    @Test
    public void addAppendsANumberedBlankCalculator() {
        CalculateActivity activity = launch();
        click(activity.addCalculator);
        // Empty fields are shown as "-" by describe. The added calculator is numbered by its
        // place, 2.
        assertEquals("Calculator 1: - grams, - m/s, - joules\nCalculator 2: - grams, - m/s, - joules\n", Screen.describe(activity));
    }

    @Test
    public void removeTakesTheNewestBlankAtOnceElseAfterAConfirm() {
        CalculateActivity activity = withValues();
        click(activity.removeLastCalculator);
        // A calculator holding values is not removed yet. The confirm dialog is shown first.
        assertEquals(1, count(activity));
        press(AlertDialog.BUTTON_POSITIVE);
        // Both the calculators list and the layout must drop it, so both are checked.
        assertEquals(0, activity.calculators.size());
        assertEquals(0, count(activity));

        click(activity.addCalculator);
        AlertDialog confirm = dialog();
        click(activity.removeLastCalculator);
        assertEquals(0, count(activity));
        // A blank calculator is removed without a dialog, so the latest dialog is still the one
        // captured before.
        assertEquals(confirm, dialog());
    }

    @Test
    public void deleteIconRemovesThatCalculatorBlankAtOnceElseAfterAConfirm() {
        CalculateActivity activity = withValues();
        click(activity.addCalculator);
        // Calculator 1 is blank, so its delete icon removes it at once.
        click(Screen.delete(activity, 1));
        assertEquals(1, count(activity));

        click(Screen.delete(activity, 0));
        // The negative button keeps the calculator.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, count(activity));
        click(Screen.delete(activity, 0));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(activity));
        assertEquals(0, activity.calculators.size());
    }

    @Test
    public void insertPutsACalculatorAboveYesCopiesNoBlankCancelNothing() {
        CalculateActivity activity = withValues();
        click(Screen.insert(activity, 0));
        // Neutral is cancel, and nothing is inserted.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, count(activity));

        click(Screen.insert(activity, 0));
        press(AlertDialog.BUTTON_POSITIVE);
        // Yes copies the values and also the title "Calculator 1", so the copy goes in above the
        // original.
        assertEquals("Calculator 1: 10.00 grams, 300.00 m/s, 450.00 joules\n"
                + "Calculator 1: 10.00 grams, 300.00 m/s, 450.00 joules\n", Screen.describe(activity));

        click(Screen.insert(activity, 1));
        press(AlertDialog.BUTTON_NEGATIVE);
        // No inserts a blank calculator at index 1, numbered "Calculator 2". The copy stays at
        // index 0 and the original moves down to index 2.
        assertEquals("Calculator 1: 10.00 grams, 300.00 m/s, 450.00 joules\n"
                + "Calculator 2: - grams, - m/s, - joules\n"
                + "Calculator 1: 10.00 grams, 300.00 m/s, 450.00 joules\n", Screen.describe(activity));

        // Above a blank one, a blank one goes in at once
        AlertDialog last = dialog();
        click(Screen.insert(activity, 1));
        // Index 1 is now blank, so a fourth calculator goes in without a new dialog.
        assertEquals(4, count(activity));
        assertEquals(last, dialog());
    }

    @Test
    public void renameSetsTheTitleIgnoresABlankOneAndKeepsFiftyCharacters() {
        CalculateActivity activity = launch();
        click(title(activity, 0));
        // The rename dialog's view is the EditText itself.
        EditText input = (EditText) shadowOf(dialog()).getView();
        input.setText("  Rifle  ");
        press(AlertDialog.BUTTON_POSITIVE);
        // Surrounding spaces are trimmed from the title.
        assertEquals("Rifle", title(activity, 0).getText().toString());

        click(title(activity, 0));
        ((EditText) shadowOf(dialog()).getView()).setText("   ");
        press(AlertDialog.BUTTON_POSITIVE);
        // A title of only spaces leaves the old title in place.
        assertEquals("Rifle", title(activity, 0).getText().toString());

        click(title(activity, 0));
        input = (EditText) shadowOf(dialog()).getView();
        input.setText(new String(new char[60]).replace('\0', 'a'));
        // Setting 60 characters keeps 50, so the cap lives on the input itself.
        assertEquals(50, input.getText().length());

        // The new title is the one that a calculator inserted above it keeps
        click(Screen.insert(activity, 0));
        assertEquals("Rifle", title(activity, 1).getText().toString());
    }

    @Test
    public void notesAreTrimmedCappedAndUnderlineTheLabel() {
        CalculateActivity activity = launch();
        click(Screen.notes(activity, 0));
        EditText input = (EditText) shadowOf(dialog()).getView();
        input.setText(new String(new char[600]).replace('\0', 'n'));
        // The notes input keeps only 500 of the 600 characters.
        assertEquals(500, input.getText().length());
        input.setText("  zeroed at 100 m  ");
        press(AlertDialog.BUTTON_POSITIVE);
        Spanned label = (Spanned) Screen.notes(activity, 0).getText();
        // Saved notes mark the label with exactly one underline span.
        assertEquals(1, label.getSpans(0, label.length(), UnderlineSpan.class).length);
        assertTrue(activity.getCalculatorValues().endsWith("\nNotes:\nzeroed at 100 m\n--------------------\n"));
    }

    @Test
    public void emailSendsTextAndCsvThroughFileProviderOrToastsWhenEmpty() {
        CalculateActivity activity = launch();
        click(activity.sendEmail);
        assertEquals(activity.getString(R.string.empty_email_message), ShadowToast.getTextOfLatestToast());
        // With every field empty, a toast is shown and no intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, 0, MASS, "10");
        type(activity, 0, VELOCITY, "300");
        click(activity.sendEmail);
        // The email intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(activity.getString(R.string.email_subject)));
        assertEquals(activity.getCalculatorValues(), email.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.bulletenergycalculatorpro", uri.getAuthority());
        // The CSV attachment is written under the app's files folder, with the name taken from the
        // URI's last path segment.
        File attachment = new File(activity.getFilesDir(), uri.getLastPathSegment());
        assertTrue(attachment.getName().endsWith(activity.getString(R.string.email_attachment) + ".csv"));
        assertTrue(attachment.exists());
    }

    @Test
    public void calculatorsAreSavedOnPauseAndComeBackOnCreate() {
        CalculateActivity activity = withValues();
        click(activity.addCalculator);
        pick(activity, 1, MASS, "kg");
        // onPause saves the calculators, and the second launch builds a new activity that loads
        // them, including the kg unit of the blank calculator.
        activity.onPause();
        assertEquals("Calculator 1: 10.00 grams, 300.00 m/s, 450.00 joules\n"
                + "Calculator 2: - kg, - m/s, - joules\n", Screen.describe(launch()));
    }

    @Test
    public void removeAllAsksThenRemovesEveryCalculator() {
        CalculateActivity activity = withValues();
        click(activity.addCalculator);
        shadowOf(activity).clickMenuItem(R.id.action_remove_all);
        assertEquals(activity.getString(R.string.remove_all_dialog_message), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(activity));
        assertEquals(0, activity.calculators.size());
    }

    @Test
    public void feedbackOpensAnEmailChooserToTheNamedAddress() {
        CalculateActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the first recipient and the subject of the wrapped email are checked.
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.feedback_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateOpensTheMarketElseTheWebListing() {
        CalculateActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // By default Robolectric lets any intent start, so the market URI is taken.
        assertEquals("market://details?id=com.fenvenix.bulletenergycalculatorpro", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checks on, only intents that have a resolver can start. Only the web
        // intent is registered, so the market intent fails and the web listing is opened instead.
        shadowOf(Screen.app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvenix.bulletenergycalculatorpro"));
        shadowOf(Screen.app().getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
