package app.export;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

/**
 * Folder helpers and the tally of the errors of an export.
 */
public final class FileUtils {

    /** The errors counted since the export dialog opened */
    public static int errorCount = 0;

    private FileUtils() {
    }

    /** Deletes everything inside the folder and keeps the folder; linked folders are not entered */
    public static void clearFolder(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // A link to a folder is deleted as a link and not entered, so nothing outside the
            // folder is removed.
            if (files[i].isDirectory() && !Files.isSymbolicLink(files[i].toPath())) {
                clearFolder(files[i]);
            }
            // A failed delete is ignored, and the folder that holds the file is then left
            // non-empty.
            files[i].delete();
        }
    }

    public static boolean isEmptyFolder(File folder) {
        String[] names = folder.list();
        // A folder that can't be listed, such as a missing one, counts as empty.
        return names == null || names.length == 0;
    }

    /**
     * Lets the user pick a folder, in a save dialog when forSaving is true; returns null when
     * cancelled.
     */
    public static File chooseFolder(String title, boolean forSaving) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = forSaving ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
