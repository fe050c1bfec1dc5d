/*
 * Lets the user browse folders and pick a file, showing each folder as a fresh AlertDialog list.
 * chooseFile_or_Dir opens the first folder. Tapping a folder entry or ".." calls showFolder again
 * for that folder, so the browsing recurses through click listeners. Tapping any other entry
 * passes its absolute path to the listener. The context, title and listener set in the constructor
 * are shared by every dialog in the chain.
 */
package com.fenvenix.bulletenergycalculatorpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the folders of the device, starting at its external storage folder, and
 * hands the full path of the file that the user taps to the listener. Tapping a folder opens it,
 * and ".." goes up one folder. Only the "FileOpen" mode, choosing an existing file, is offered.
 */
public class SimpleFileDialog {
    private final static String PARENT_FOLDER = "..";
    private final Context context;
    private final String title;
    private final SimpleFileDialogListener listener;
    // Name offered for a new file; opening an existing file does not use it.
    public String Default_File_Name = "";

    /**
     * Receives the full path of the chosen file.
     */
    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * Only the context, title and listener are stored here. Nothing is shown until
     * chooseFile_or_Dir is called.
     */
    public SimpleFileDialog(Context context, String title, String mode, SimpleFileDialogListener listener) {
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    /**
     * Shows the external storage folder.
     */
    public void chooseFile_or_Dir() {
        showFolder(Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the folders and files of a folder, folders ending in "/", in name order.
     */
    private void showFolder(final File folder) {
        final List<String> names = new ArrayList<String>();
        // A root folder has no parent, so ".." is left out there. Elsewhere it is always the first
        // entry.
        if (folder.getParentFile() != null) {
            names.add(PARENT_FOLDER);
        }
        // listFiles returns null when the folder cannot be read. The list then holds ".." alone,
        // or nothing at all at the root.
        File[] files = folder.listFiles();
        if (files != null) {
            // File objects sort by their path names, so folders and files are mixed together in
            // name order.
            Arrays.sort(files);
            for (File file : files) {
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        // The title puts the folder's absolute path on a second line under the caption.
        new AlertDialog.Builder(context)
                .setTitle(String.format("%s\n%s", title, folder.getAbsolutePath()))
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list that filled the items, so it names the entry
                        // that was tapped.
                        String name = names.get(which);
                        // Joining a name such as "exports/" back onto its folder is safe, because
                        // java.io.File drops the trailing separator when it normalizes the path.
                        File chosen = name.equals(PARENT_FOLDER) ? folder.getParentFile() : new File(folder, name);
                        if (chosen.isDirectory()) {
                            // A list item tap already dismisses the current dialog, so the dialog
                            // for the next folder replaces it rather than stacking on it.
                            showFolder(chosen);
                        } else {
                            listener.onChosenDir(chosen.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
