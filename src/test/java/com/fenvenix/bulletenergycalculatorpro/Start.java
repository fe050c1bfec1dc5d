package com.fenvenix.bulletenergycalculatorpro;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command of the README, not a test: brings up the manifest's launcher activity under
 * Robolectric, the app's host here, through create, start and resume, prints what the main
 * screen shows, then closes it as a device would (pause, stop, destroy). The app's files folder
 * is kept between runs in the folder that -Dapp.files names (app-files by default), so a
 * calculator_states.csv put there is what the app finds, and what it saves is there afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File kept = new File(System.getProperty("app.files", "app-files"));
        File filesDir = Screen.app().getFilesDir();
        copy(kept, filesDir);
        Class<? extends Activity> launcher = Class.forName(Screen.launchIntent().getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, Screen.launchIntent()).setup();
        Screen.idle();
        CalculateActivity activity = (CalculateActivity) controller.get();
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.print(Screen.describe(activity));
        controller.pause().stop().destroy();
        copy(filesDir, kept);
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
