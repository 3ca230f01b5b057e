/*
 * Builds a small photo library on disk (image files plus an AlbumData.xml plist whose paths point
 * at them) and gives static helpers that drive the Swing windows from the test thread. onEdt runs
 * each step on the event dispatch thread and waits for its result, and the other window helpers
 * build on it. waitFor, waitForExport and exportDialog poll the showing windows until a component
 * or closing log line appears. preferences swaps Main.preferences for a test node, and closeAll
 * disposes every window afterwards.
 */
package app.export;

import iptja.Main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/** A small library written for the tests, and the steps a user takes in the windows. */
final class TestLibrary {
    /**
     * Root folder of the library; every ImagePath written into the plist is an absolute path under
     * it.
     */
    final File dir;

    /**
     * Albums: Holidays (empty folder album) holding "Summer: Beach" (photos 11, 12), Family (13, 14),
     * Broken (14, 15 whose file is missing). Photos 11 and 12 are both named a.jpg.
     */
    TestLibrary(File dir) throws Exception {
        this.dir = dir;
        // Files.write does not create parent folders, so "x" must exist before "x/a.jpg" is
        // written.
        new File(dir, "x").mkdirs();
        write("a.jpg", "photo a");
        write("x/a.jpg", "other photo a");
        write("b.jpg", "photo b");
        write("c.jpg", "photo c");
        // Photo 15 points at missing.jpg, which nothing writes. Album 1 gets an empty KeyList, and
        // photos 12 and 13 carry keywords by the ids "2" and "1" listed under List of Keywords.
        write("AlbumData.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>\n"
                + "<key>List of Albums</key><array>\n"
                + album(1, "Holidays", -1, "") + album(2, "Summer: Beach", 1, "11 12")
                + album(3, "Family", -1, "13 14") + album(4, "Broken", -1, "14 15")
                + "</array>\n<key>List of Keywords</key><dict><key>1</key><string>Private</string>"
                + "<key>2</key><string>Work</string></dict>\n<key>Master Image List</key><dict>\n"
                + photo(11, "a", "Sunny", "a.jpg", 4, 2005, 5, 15, "")
                + photo(12, "Waves", "", "x/a.jpg", 0, 2005, 5, 16, "2")
                + photo(13, "Grandma", "", "b.jpg", 0, 2006, 3, 10, "1")
                + photo(14, "c", "", "c.jpg", 0, 2006, 3, 1, "")
                + photo(15, "Lost", "", "missing.jpg", 0, 2006, 4, 1, "")
                + "</dict></dict></plist>\n");
    }

    void write(String name, String text) throws Exception {
        // Creates the file or truncates an existing one, writing the text as UTF-8.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String album(int id, String name, int parent, String keys) {
        StringBuilder list = new StringBuilder();
        // "" splits to [""], and that empty piece is skipped, so keys "" give "<array></array>",
        // while "11 12" gives two string elements.
        for (String key : keys.split(" ")) {
            list.append(key.isEmpty() ? "" : "<string>" + key + "</string>");
        }
        return "<dict><key>AlbumId</key><integer>" + id + "</integer><key>AlbumName</key><string>" + name
                + "</string>" + (parent < 0 ? "" : "<key>Parent</key><integer>" + parent + "</integer>")
                + "<key>KeyList</key><array>" + list + "</array></dict>\n";
    }

    private String photo(int key, String caption, String comment, String file, int rating, int year,
            int month, int day, String keyword) {
        Calendar date = Calendar.getInstance();
        // clear() zeroes every field, so start is midnight of 2001-01-01 in the default time zone.
        date.clear();
        date.set(2001, 0, 1);
        long start = date.getTimeInMillis();
        // Photos are dated noon. For 2005-05-15, without a daylight-saving shift, that is 1595
        // days and 12 hours after start, 137851200 seconds, written as "137851200.0".
        date.set(year, month - 1, day, 12, 0);
        return "<key>" + key + "</key><dict><key>Caption</key><string>" + caption + "</string>"
                + "<key>Comment</key><string>" + comment + "</string><key>DateAsTimerInterval</key><real>"
                + (date.getTimeInMillis() - start) / 1000 + ".0</real><key>ImagePath</key><string>"
                + new File(dir, file).getAbsolutePath() + "</string><key>Rating</key><integer>" + rating
                + "</integer><key>Keywords</key><array>" + (keyword.isEmpty() ? "" : "<string>" + keyword + "</string>")
                + "</array></dict>\n";
    }

    /** Points the program's preferences at a node of the tests', remembering the given paths */
    static void preferences(String input, String output) throws Exception {
        // Sets the default locale of the whole JVM for everything that runs after this call.
        Locale.setDefault(Locale.US);
        Main.preferences = Preferences.userRoot().node("app-export-test");
        // The node persists in the user's preference store, so keys left by an earlier run are
        // removed first.
        Main.preferences.clear();
        // With a null input neither path is stored; output is stored only together with input.
        if (input != null) {
            Main.preferences.put("pathInput", input);
            Main.preferences.put("pathOutput", output);
        }
    }

    static ExporterFrame openFrame() throws Exception {
        return onEdt(() -> {
            ExporterFrame frame = new ExporterFrame();
            // Closing the frame then disposes it, so closeAll and window lookups do not keep
            // finding it.
            frame.setDefaultCloseOperation(ExporterFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
            return frame;
        });
    }

    /**
     * Must be called off the event dispatch thread, since invokeAndWait throws an Error there.
     * Checked exceptions from the call are wrapped in a RuntimeException, which invokeAndWait
     * passes on inside an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /** The first component of the type, with the given text where one is given */
    static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component c : parent.getComponents()) {
            // When text is given, the first component of the type is cast to AbstractButton, so a
            // text match works only for button types.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // The search is depth-first, so a match inside an earlier child wins over a later
            // sibling.
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the tree's row showing the label, after expanding all rows */
    static void clickRow(JTree tree, String label) throws Exception {
        onEdt(() -> {
            // getRowCount is read again on each pass, so rows uncovered by an expansion are
            // expanded too, and the whole tree ends up open.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (tree.getPathForRow(i).getLastPathComponent().toString().equals(label)) {
                    Rectangle r = tree.getRowBounds(i);
                    // One click, five pixels into the row and at half its height, is dispatched
                    // straight to the tree. The label is matched against the node's toString.
                    tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0,
                            r.x + 5, r.y + r.height / 2, 1, false));
                    return null;
                }
            }
            // Being an Error, this is not wrapped by onEdt and reaches the caller through
            // invokeAndWait.
            throw new AssertionError("no row " + label);
        });
    }

    /** The tree below the node as "name[child, child]" */
    static String describe(TreeNode node) {
        StringBuilder s = new StringBuilder();
        // The node itself is left out. For children A (a leaf) and B holding C, the result is "A,
        // B[C]".
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            s.append(i > 0 ? ", " : "").append(child).append(child.isLeaf() ? "" : "[" + describe(child) + "]");
        }
        return s.toString();
    }

    /** Waits for a visible dialog holding the component type */
    static <T extends Component> T waitFor(Class<T> type) throws Exception {
        // Polls up to 100 times at 100 ms intervals, about ten seconds. Only showing JDialogs are
        // searched, in Window.getWindows order.
        for (int i = 0; i < 100; i++) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    T c = w instanceof JDialog && w.isShowing() ? find((Container) w, type, null) : null;
                    if (c != null) {
                        return c;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    /** Presses the button, waits for the message it shows and answers it; returns the message */
    static String answer(AbstractButton button, String answer) throws Exception {
        // The option pane's dialog is modal, so clicking through invokeAndWait would block until
        // it closed. invokeLater lets this thread find the pane and answer it.
        SwingUtilities.invokeLater(button::doClick);
        JOptionPane pane = waitFor(JOptionPane.class);
        onEdt(() -> {
            // The answer is a button's text, such as "OK".
            find(pane, AbstractButton.class, answer).doClick();
            return null;
        });
        // The message is read after the button closes the pane.
        return pane.getMessage().toString();
    }

    /** Waits for the export's closing line, presses OK and returns the log */
    static String waitForExport(ExportDialog dialog) throws Exception {
        for (int i = 0; i < 100; i++) {
            String log = onEdt(() -> dialog.logArea.getText());
            // A log line containing "*** Export" marks the end of the export.
            if (log.contains("*** Export")) {
                onEdt(() -> {
                    find(dialog, AbstractButton.class, "OK").doClick();
                    return null;
                });
                return log;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the export did not end");
    }

    /** Runs an export of the frame's checked albums as the frame does and returns its dialog */
    static ExportDialog export(ExporterFrame frame, Exporter exporter, File out) throws Exception {
        // The exporter gets the frame's first JTree, and the dialog is then found by waiting for
        // its progress bar.
        onEdt(() -> {
            exporter.export(frame, find(frame, JTree.class, null), out);
            return null;
        });
        return exportDialog();
    }

    static ExportDialog exportDialog() throws Exception {
        // The first showing dialog that holds a JProgressBar is taken to be the ExportDialog.
        return (ExportDialog) SwingUtilities.getWindowAncestor(waitFor(JProgressBar.class));
    }

    static void closeAll() throws Exception {
        onEdt(() -> {
            // Disposes every window the JVM still knows of, hidden ones included.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    static String read(File file) throws Exception {
        // Decodes as UTF-8, the same charset write uses.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
