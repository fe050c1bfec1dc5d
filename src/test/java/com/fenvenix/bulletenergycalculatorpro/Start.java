/*
 * Runs the app as a command-line program: JUnit starts the one test under Robolectric, and that
 * test replays a user's typed actions against live activities. screens is the back stack. open,
 * follow and closeAll keep it in step with the intents the app starts, and only its last entry is
 * ever resumed. Each input line goes through act, which turns words into clicks, typing or menu
 * picks. Then come Screen.idle, follow and print, in that order, so activities started by queued
 * work are opened before the screen is printed. Kept files are copied in before the first screen
 * opens and copied back only after every screen is destroyed.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README, not a test: brings up the manifest's launcher activity under
 * Robolectric, the app's host here, through create, start and resume, and prints what the main
 * screen shows. Then it reads a user's actions from standard input, one a line, and prints the
 * screen after each (see the README); at the end of the input the app is closed as a device
 * closes it (pause, stop, destroy).
 * The app's files folder is kept between runs in the folder that -Dapp.files names (app-files by
 * default), its shared preferences in that folder's shared_prefs, and the device's external
 * storage is the folder that -Dapp.storage names (storage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    /**
     * The screen in front is always the last element; earlier entries are stopped but not
     * destroyed.
     */
    private final LinkedList<ActivityController<? extends Activity>> screens = new LinkedList<ActivityController<? extends Activity>>();
    /**
     * Indexes here must line up with Screen's field numbers, because print walks Screen.MASS
     * through Screen.ENERGY and names each one with FIELDS.get(k).
     */
    private static final List<String> FIELDS = Arrays.asList("mass", "velocity", "energy");
    /**
     * The number of toasts already printed, so print reports each new one once.
     */
    private int toasts = 0;

    public static void main(String[] args) {
        // Going through JUnit gives the code its Robolectric environment, which exists only inside
        // a test run.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only if the run had no failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File kept = new File(System.getProperty("app.files", "app-files"));
        File storage = new File(System.getProperty("app.storage", "storage"));
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        File filesDir = Screen.app().getFilesDir();
        // Shared preferences live next to the files folder rather than inside it, so they are
        // copied on their own.
        File prefs = new File(filesDir.getParentFile(), "shared_prefs");
        // Copying happens before the first activity is created, so the app reads the kept state
        // from its first start.
        copy(kept, filesDir);
        copy(new File(kept, "shared_prefs"), prefs);
        open(Screen.launchIntent());
        print();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            // Blank lines are skipped without being echoed or printing the screen.
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                // Words are split on runs of whitespace; "type 1 mass 150" becomes type, 1, mass,
                // 150.
                act(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("  (" + e.getMessage() + ")");
            }
            Screen.idle();
            follow();
            print();
        }
        closeAll();
        // Copying back comes after closeAll, so whatever the app writes while pausing and stopping
        // is kept.
        copy(filesDir, kept);
        copy(prefs, new File(kept, "shared_prefs"));
    }

    /** Pauses and stops the screen in front; those behind it were stopped when it opened. */
    private void closeAll() {
        // Only the front screen is running; the rest were already stopped when something opened
        // over them.
        if (!screens.isEmpty()) {
            screens.getLast().pause().stop();
        }
        while (!screens.isEmpty()) {
            // Screens are destroyed from the front backwards.
            screens.removeLast().destroy();
        }
    }

    /** Starts an activity of the app in front of the others; one that finished itself goes. */
    private void open(Intent intent) throws ClassNotFoundException {
        // A front screen that is finishing is dropped instead of being kept behind the new one, so
        // back can't return to it.
        if (!screens.isEmpty() && screens.getLast().get().isFinishing()) {
            screens.removeLast().stop().destroy();
        } else if (!screens.isEmpty()) {
            screens.getLast().pause().stop();
        }
        // The class is loaded by its component name; an unknown name throws
        // ClassNotFoundException, and a class that is not an Activity fails asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(type, intent).setup());
        Screen.idle();
    }

    /** Opens what the app started: its own screens, or names the intent that leaves the app. */
    private void follow() throws ClassNotFoundException {
        Intent intent;
        // Every intent started since the last call is handled, oldest first.
        while ((intent = shadowOf(Screen.app()).getNextStartedActivity()) != null) {
            // An intent with no component, or one naming another package, is only described, since
            // it would leave the app.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(Screen.app().getPackageName())) {
                // CLEAR_TASK empties the back stack first, so the new screen stands alone.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    closeAll();
                }
                open(intent);
            } else {
                // A wrapped intent, as a chooser carries, is shown too.
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  started outside the app: " + describe(intent) + (inner == null ? "" : "\n  with " + describe(inner)));
            }
        }
    }

    private static String describe(Intent intent) {
        String text = intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // String arrays are spelled out, since an array's own toString doesn't show its
                // items.
                text += String.format("%n    %s: %s", key, value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text;
    }

    private void act(String[] words) {
        Activity activity = screens.getLast().get();
        // Everything after the action word, joined by single spaces.
        String rest = join(words, 1);
        switch (words[0]) {
            case "tap":
                tap(rest);
                break;
            case "enter":
                ((EditText) find(front(), EditText.class, null, 1)).setText(rest);
                break;
            case "type":
                // Calculator numbers are 1-based for the user and 0-based for Screen. An unknown
                // field name becomes -1 through field.
                Screen.type((CalculateActivity) activity, Integer.parseInt(words[1]) - 1, field(words[2]), join(words, 3));
                break;
            case "unit":
                Screen.pick((CalculateActivity) activity, Integer.parseInt(words[1]) - 1, field(words[2]), join(words, 3));
                break;
            case "hold":
                Screen.field((CalculateActivity) activity, Integer.parseInt(words[1]) - 1, field(words[2])).performClick();
                break;
            case "delete":
                // A calculator's delete icon is looked for as the first child of its third row;
                // without one the action fails with a message.
                View icon = Screen.row((CalculateActivity) activity, Integer.parseInt(words[1]) - 1, 2).getChildAt(0);
                if (!(icon instanceof ImageButton)) {
                    throw new IllegalArgumentException("calculator " + words[1] + " shows no delete icon");
                }
                icon.performClick();
                break;
            case "menu":
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                for (int i = 0; i < toolbar.getMenu().size(); i++) {
                    MenuItem item = toolbar.getMenu().getItem(i);
                    if (item.getTitle().toString().equals(rest)) {
                        // The first item whose title matches exactly is selected; return skips the
                        // error below.
                        activity.onOptionsItemSelected(item);
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + rest);
            case "back":
                // Back closes a showing dialog first. With only one screen and no dialog, nothing
                // happens.
                Dialog dialog = shownDialog();
                if (dialog != null) {
                    dialog.cancel();
                } else if (screens.size() > 1) {
                    screens.removeLast().pause().stop().destroy();
                    // A screen that finishes itself as it starts again is not resumed
                    if (!screens.getLast().restart().get().isFinishing()) {
                        screens.getLast().resume();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("actions: tap TEXT [#N], enter TEXT, type N mass|velocity|energy VALUE, unit N mass|velocity|energy UNIT, hold N mass|velocity|energy, delete N, menu ITEM, back");
        }
    }

    private static int field(String name) {
        // Gives -1 for a name not in FIELDS.
        return FIELDS.indexOf(name);
    }

    private static String join(String[] words, int from) {
        StringBuilder text = new StringBuilder();
        // For example, the words type, 1, mass, 150 from 3 give "150"; a start past the end gives
        // "".
        for (int i = from; i < words.length; i++) {
            text.append(i > from ? " " : "").append(words[i]);
        }
        return text.toString();
    }

    /** Taps the view that shows this text ("TEXT #N" for the Nth of several); in a list, its row. */
    private void tap(String label) {
        int nth = 1;
        // "OK #2" means the second view showing "OK"; the space before '#' is required, so "OK#2"
        // is matched as plain text.
        if (label.matches(".* #\\d+")) {
            nth = Integer.parseInt(label.substring(label.lastIndexOf('#') + 1));
            label = label.substring(0, label.lastIndexOf(" #"));
        }
        View view = find(front(), View.class, label, nth);
        // A view inside a list row is clicked through the list, because row clicks go to the
        // AdapterView's item listener, not the row. The climb stops at the first ancestor that is
        // a direct child of an AdapterView.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // With no list around it, the view is clicked itself.
        view.performClick();
    }

    /** The dialog on screen, or null. */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked; once it is dismissed this returns null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown dialog, else the screen in front. */
    private View front() {
        Dialog dialog = shownDialog();
        return (dialog != null ? dialog.getWindow() : screens.getLast().get().getWindow()).getDecorView();
    }

    /** The Nth shown view of this type whose text or description is the label (any, if null). */
    private static View find(View root, Class<? extends View> type, String label, int nth) {
        List<View> views = new ArrayList<View>();
        collect(root, views);
        for (View view : views) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            boolean match = label == null || label.equals(String.valueOf(text)) || label.equals(String.valueOf(view.getContentDescription()));
            // The count drops only on views that match, in depth-first order, so "#1" is the first
            // match met from the top of the tree.
            if (type.isInstance(view) && match && --nth == 0) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing shows " + label);
    }

    private static void collect(View view, List<View> views) {
        // A hidden view is skipped with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Prints the screen in front, a shown dialog and a new toast. */
    private void print() {
        Activity activity = screens.getLast().get();
        if (activity instanceof CalculateActivity) {
            CalculateActivity main = (CalculateActivity) activity;
            System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " (" + CalculateActivity.getCurrentTheme() + " theme)");
            System.out.print(Screen.describe(main));
            for (int i = 0; i < Screen.count(main); i++) {
                for (int k = Screen.MASS; k <= Screen.ENERGY; k++) {
                    // A field counts as held when its background is a GradientDrawable.
                    if (Screen.field(main, i, k).getBackground() instanceof GradientDrawable) {
                        System.out.printf("  calculator %d holds its %s%n", i + 1, FIELDS.get(k));
                    }
                }
            }
        } else {
            System.out.println(activity.getTitle());
            printTexts(activity.getWindow().getDecorView());
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            printTexts(dialog.getWindow().getDecorView());
        }
        // If several toasts appeared in one step, only the latest text is printed, but all are
        // counted.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Each shown text, and a list's rows one a line. */
    private static void printTexts(View root) {
        List<View> views = new ArrayList<View>();
        collect(root, views);
        for (View view : views) {
            // A direct child of a ListView prints as one line built from everything shown inside
            // it.
            if (view.getParent() instanceof ListView) {
                List<View> row = new ArrayList<View>();
                collect(view, row);
                StringBuilder text = new StringBuilder("   -");
                for (View part : row) {
                    // Checkable parts show [x] or [ ] before the texts that follow them.
                    text.append(part instanceof CompoundButton ? (((CompoundButton) part).isChecked() ? " [x]" : " [ ]") : "");
                    text.append(part instanceof TextView && ((TextView) part).length() > 0 ? " " + ((TextView) part).getText() : "");
                }
                System.out.println(text);
            } else if (view instanceof EditText) {
                System.out.println("    [" + ((EditText) view).getText() + "]");
            } else if (view instanceof TextView && ((TextView) view).length() > 0 && !inList(view)) {
                System.out.println("    " + ((TextView) view).getText());
            }
        }
    }

    private static boolean inList(View view) {
        // Every ancestor is checked, not just the parent, since a row's text can sit several
        // levels deep.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof ListView) {
                return true;
            }
        }
        return false;
    }

    private static void copy(File from, File to) throws IOException {
        // A missing folder copies nothing and doesn't create the target.
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            // Only plain files are copied; subfolders such as shared_prefs are left out, which is
            // why start copies that one separately.
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
