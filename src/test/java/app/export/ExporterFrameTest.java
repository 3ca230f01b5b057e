/*
 * Drives ExporterFrame through its Swing components with the TestLibrary helpers, which look up
 * buttons, trees and text fields by type and label and run code on the event thread. Each test
 * first stores the input and output paths with TestLibrary.preferences and then opens a frame,
 * because the rememberedPaths test shows that a frame starts from the stored paths. Clicks that
 * open a file chooser or a message dialog are posted with invokeLater and the test then waits for
 * that window. Those windows are modal, so a click made any other way would hold the test thread
 * until the window closes.
 */
package app.export;

import static app.export.TestLibrary.answer;
import static app.export.TestLibrary.clickRow;
import static app.export.TestLibrary.describe;
import static app.export.TestLibrary.find;
import static app.export.TestLibrary.onEdt;
import static app.export.TestLibrary.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iptja.Main;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExporterFrameTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestLibrary library;

    @Before
    public void setUp() throws Exception {
        // The TemporaryFolder rule gives every test a new root, so each test gets its own library
        // folder.
        library = new TestLibrary(temp.newFolder("lib"));
    }

    @After
    public void tearDown() throws Exception {
        // This runs after every test, failed ones included, so whatever TestLibrary.closeAll
        // releases does not carry over into the next test.
        TestLibrary.closeAll();
    }

    @Test
    public void startOpensTheMainWindow() throws Exception {
        TestLibrary.preferences(null, null);
        Main.main(new String[0]);
        // Main.main only queues the frame with invokeLater, so the test polls up to 50 times at
        // 100 ms, about five seconds. Each check of the frame's state runs on the event thread.
        for (int i = 0; i < 50 && !onEdt(ExporterFrameTest::frameShows); i++) {
            Thread.sleep(100);
        }
        // The check runs once more after the loop, so a timeout fails here instead of passing
        // silently.
        assertTrue(onEdt(ExporterFrameTest::frameShows));
    }

    @Test
    public void browseLoadsTheLibraryOrSaysItIsMissing() throws Exception {
        TestLibrary.preferences(null, null);
        ExporterFrame frame = TestLibrary.openFrame();
        AbstractButton browse = find(frame, AbstractButton.class, "Browse...");
        choose(browse, library.dir);
        // The describe string lists each node followed by its children in brackets. Summer: Beach
        // sits under Holidays, and the year and month nodes come from TreeBuilder.buildDateTree,
        // whose month names use the default locale's DateFormatSymbols.
        assertEquals("Albums[Holidays[Summer: Beach], Family, Broken], Dates[2005[May], 2006[March, April]]",
                describe((TreeNode) find(frame, JTree.class, null).getModel().getRoot()));

        SwingUtilities.invokeLater(browse::doClick);
        JFileChooser chooser = waitFor(JFileChooser.class);
        File empty = temp.newFolder("empty");
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(empty);
            // The empty folder has no AlbumData.xml, so approving it must end in the error message
            // rather than a tree.
            chooser.approveSelection();
        });
        assertEquals("'AlbumData.xml' was not found.", waitFor(JOptionPane.class).getMessage());
    }

    @Test
    public void clickingChecksTheNodeAndAllBelowAndParentsFollow() throws Exception {
        // The output path is empty here because only the album tree is needed.
        TestLibrary.preferences(library.dir.getPath(), "");
        JTree tree = find(TestLibrary.openFrame(), JTree.class, null);
        PlistNode albums = (PlistNode) ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
        PlistNode holidays = albums.getChildAt(0);
        // Trace of the expected states: checking Holidays also checks Summer: Beach. Checking
        // Family leaves Albums unchecked because Broken is still unchecked. Checking Broken
        // completes the children, so Albums becomes checked. Unchecking Summer: Beach clears
        // Holidays and Albums above it, but Family stays checked.
        clickRow(tree, "Holidays");
        assertTrue(holidays.selected && holidays.getChildAt(0).selected);
        clickRow(tree, "Family");
        assertFalse(albums.selected);
        clickRow(tree, "Broken");
        assertTrue(albums.selected);
        clickRow(tree, "Summer: Beach");
        assertFalse(holidays.getChildAt(0).selected || holidays.selected || albums.selected);
        assertTrue(albums.getChildAt(1).selected);
    }

    @Test
    public void filterListsKeywordsAndTheCheckedOneLeavesItsPhotosOut() throws Exception {
        File out = temp.newFolder("out");
        TestLibrary.preferences(library.dir.getPath(), out.getPath());
        ExporterFrame frame = TestLibrary.openFrame();
        SwingUtilities.invokeLater(find(frame, AbstractButton.class, "Set filter...")::doClick);
        JTree keywords = waitFor(JTree.class);
        // TreeBuilder.buildKeywordTree orders keywords by id through a TreeMap, so Work is child
        // 1.
        assertEquals("Private, Work", describe((TreeNode) keywords.getModel().getRoot()));
        clickRow(keywords, "Work");
        assertTrue(((TreeLabelNode) ((TreeNode) keywords.getModel().getRoot()).getChildAt(1)).selected);
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(keywords).dispose();
            return null;
        });

        clickRow(find(frame, JTree.class, null), "Summer: Beach");
        SwingUtilities.invokeLater(find(frame, AbstractButton.class, "Start export")::doClick);
        TestLibrary.waitForExport(TestLibrary.exportDialog());
        // The colon of "Summer: Beach" becomes "_" through Folder.subfolder. If both photos had
        // been copied, the second one would be a_2.jpg, so its absence shows that the photo with
        // the Work keyword was filtered out.
        assertTrue(new File(out, "Holidays/Summer_ Beach/a.jpg").exists());
        assertFalse(new File(out, "Holidays/Summer_ Beach/a_2.jpg").exists());
    }

    @Test
    public void rememberedPathsComeBackAndForgottenOnesDoNot() throws Exception {
        TestLibrary.preferences(null, null);
        ExporterFrame frame = TestLibrary.openFrame();
        choose(find(frame, AbstractButton.class, "Browse..."), library.dir);
        onEdt(() -> {
            outputField(frame).setText("/some/output");
            find(frame, AbstractButton.class, "Remember input/output settings").setSelected(true);
            // Closing through a WINDOW_CLOSING event goes through the frame's close handling,
            // which is where the expected remembering takes effect.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });

        ExporterFrame next = TestLibrary.openFrame();
        assertEquals(library.dir.getPath(), find(next, JTextField.class, null).getText());
        assertEquals("/some/output", outputField(next).getText());
        // The two root children, Albums and Dates, show that the next frame loaded the library
        // from the remembered input path on its own.
        assertEquals(2, ((TreeNode) find(next, JTree.class, null).getModel().getRoot()).getChildCount());
        onEdt(() -> {
            find(next, AbstractButton.class, "Remember input/output settings").setSelected(false);
            next.dispatchEvent(new WindowEvent(next, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // After closing with Remember unchecked, the stored input path is expected to be gone and
        // a new frame to start empty.
        assertNull(Main.preferences.get("pathInput", null));
        assertEquals("", find(TestLibrary.openFrame(), JTextField.class, null).getText());
    }

    @Test
    public void startExportStopsWithItsMessagesAndDeleteEmptiesTheOutput() throws Exception {
        TestLibrary.preferences(library.dir.getPath(), "");
        ExporterFrame frame = TestLibrary.openFrame();
        AbstractButton start = find(frame, AbstractButton.class, "Start export");
        // The checks come in order: no album is checked, then no output path, then an output path
        // that does not exist yet. Each click is answered with OK.
        assertEquals("No albums are selected for export.", answer(start, "OK"));
        clickRow(find(frame, JTree.class, null), "Family");
        assertEquals("Output folder is not set yet.", answer(start, "OK"));
        File out = new File(temp.getRoot(), "out");
        onEdt(() -> {
            outputField(frame).setText(out.getPath());
            return null;
        });
        assertEquals("Output folder does not exist.", answer(start, "OK"));

        new File(out, "old").mkdirs();
        Files.write(new File(out, "old/old.jpg").toPath(), new byte[1]);
        onEdt(() -> {
            find(frame, AbstractButton.class, "Delete output folder").setSelected(true);
            return null;
        });
        SwingUtilities.invokeLater(start::doClick);
        // The first warning is dismissed by closing its window instead of choosing an answer.
        Window warning = SwingUtilities.getWindowAncestor(waitFor(JOptionPane.class));
        onEdt(() -> {
            warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertTrue(answer(start, "No").startsWith("All files in the output folder will be deleted."));
        // Neither the closed warning nor the answer No is expected to delete anything. Only Yes
        // clears the folder through FileUtils.clearFolder before the export.
        assertTrue(new File(out, "old/old.jpg").exists());
        answer(start, "Yes");
        TestLibrary.waitForExport(TestLibrary.exportDialog());
        assertFalse(new File(out, "old").exists());
        assertTrue(new File(out, "Family/c.jpg").exists());
    }

    /** Browses to the folder with the frame's chooser */
    private static void choose(AbstractButton browse, File folder) throws Exception {
        SwingUtilities.invokeLater(browse::doClick);
        JFileChooser chooser = waitFor(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
            return null;
        });
        // An empty trip through the event thread, so the caller goes on only once the event thread
        // has reached it, after the work that approving queued ahead of it.
        onEdt(() -> null);
    }

    private static boolean frameShows() {
        // Called through onEdt, so it reads the window state on the event thread.
        return Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof ExporterFrame && f.isShowing());
    }

    private static JTextField outputField(ExporterFrame frame) {
        // The input field is taken to be the first JTextField that find returns, and the output
        // field the first other text field in the same parent. The method returns null if no such
        // sibling exists.
        JTextField input = find(frame, JTextField.class, null);
        for (java.awt.Component c : input.getParent().getComponents()) {
            if (c instanceof JTextField && c != input) {
                return (JTextField) c;
            }
        }
        return null;
    }
}
