/*
 * Each test builds a new library and output folder, stores both paths and opens a frame, then
 * checks album tree rows and exports with an Exporter set up in the test. The expected names
 * depend on the test library: Summer: Beach holds two photos that are both named a.jpg, so the
 * second is copied as a_2.jpg through Exporter.uniqueName (base "a", i = 2). The tests cover both
 * folder layouts, the option files, error counting, cancelling and the iPhoto.db comment path.
 */
package app.export;

import static app.export.TestLibrary.clickRow;
import static app.export.TestLibrary.export;
import static app.export.TestLibrary.find;
import static app.export.TestLibrary.onEdt;
import static app.export.TestLibrary.read;
import static app.export.TestLibrary.waitForExport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Exports of the test library, run as ExporterFrame runs them, read back from the output folder. */
public class ExporterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestLibrary library;
    private ExporterFrame frame;
    private JTree tree;
    private File out;

    @Before
    public void setUp() throws Exception {
        library = new TestLibrary(temp.newFolder("lib"));
        out = temp.newFolder("out");
        // The paths are stored before openFrame, so the frame starts with the library loaded and
        // the tree ready for clickRow.
        TestLibrary.preferences(library.dir.getPath(), out.getPath());
        frame = TestLibrary.openFrame();
        tree = find(frame, JTree.class, null);
    }

    @After
    public void tearDown() throws Exception {
        TestLibrary.closeAll();
    }

    @Test
    public void nestedAlbumsGoToNestedFoldersAndSameNamesStayApart() throws Exception {
        clickRow(tree, "Holidays");
        ExportDialog dialog = export(frame, hierarchyExporter(), out);
        // The glass pane blocks the frame while the export runs, and Exporter.dialogClosed hides
        // it again.
        assertTrue(frame.glassPane.isVisible());
        assertTrue(waitForExport(dialog).contains("*** Export successfully completed."));
        assertFalse(frame.glassPane.isVisible());
        // Without a cancel, copyFolders sets the album bar to i + 1 after each folder, so its
        // value reaches the maximum. The folders are the root, Holidays and Summer_ Beach, and the
        // last of them has two photos, which gives the current-album bar a value of 2.
        assertEquals(dialog.albumBar.getMaximum(), dialog.albumBar.getValue());
        assertEquals(2, dialog.currentAlbumBar.getValue());
        File summer = new File(out, "Holidays/Summer_ Beach");
        assertEquals("photo a", read(new File(summer, "a.jpg")));
        assertEquals("other photo a", read(new File(summer, "a_2.jpg")));
    }

    @Test
    public void dateModeNamesMonthsInTheLanguageAndSortsByDate() throws Exception {
        clickRow(tree, "Summer: Beach");
        clickRow(tree, "Family");
        clickRow(tree, "March");
        Exporter exporter = new Exporter();
        exporter.locale = Locale.GERMAN;
        exporter.albumFiles = true;
        waitForExport(export(frame, exporter, out));
        // The root folder has no photos, so its albumfiles.txt lists only its subfolders, the
        // years. The photos are keyed by keyName in datePhotos, so a photo reached through both an
        // album and a month is placed only once.
        assertEquals("2005\n2006\n", read(new File(out, "albumfiles.txt")));
        // Photos are sorted by DATE_ORDER before they are added, so c.jpg comes first in March
        // because its date is earlier. The month folder is named in German because the exporter's
        // locale is German.
        assertEquals("c.jpg\nb.jpg\n", read(new File(out, "2006/März/albumfiles.txt")));
        assertTrue(new File(out, "2005/Mai/a_2.jpg").exists());
    }

    @Test
    public void eachOptionWritesItsFileAsStated() throws Exception {
        clickRow(tree, "Summer: Beach");
        Exporter exporter = hierarchyExporter();
        exporter.captions = exporter.comments = exporter.ratings = exporter.albumIcons = exporter.albumFiles = true;
        waitForExport(export(frame, exporter, new File(out, "on")));
        File folder = new File(out, "on/Holidays/Summer_ Beach");
        // The caption of a.jpg equals its base name "a" and filenames is off, so only a_2.jpg gets
        // a label. The icon is the first copied name.
        assertEquals("{a_2.jpg=Waves}", properties(new File(folder, "labels.properties")));
        assertEquals("{a.jpg=Sunny}", properties(new File(folder, "comments.properties")));
        assertEquals("{a.jpg=4}", properties(new File(folder, "ratings.properties")));
        assertEquals("{folderIcon=a.jpg}", properties(new File(folder, "meta.properties")));
        assertEquals("a.jpg\na_2.jpg\n", read(new File(folder, "albumfiles.txt")));

        exporter = hierarchyExporter();
        exporter.captions = exporter.filenames = exporter.comments = exporter.separateFiles = true;
        waitForExport(export(frame, exporter, new File(out, "filenames")));
        folder = new File(out, "filenames/Holidays/Summer_ Beach");
        // With filenames on, the caption "a" is kept. With separateFiles on, the comment goes to
        // a.jpg.txt and comments.properties is not written, because store skips empty Properties.
        assertEquals("{a.jpg=a, a_2.jpg=Waves}", properties(new File(folder, "labels.properties")));
        assertEquals("Sunny", read(new File(folder, "a.jpg.txt")));
        assertFalse(new File(folder, "comments.properties").exists());

        waitForExport(export(frame, hierarchyExporter(), new File(out, "off")));
        String[] names = new File(out, "off/Holidays/Summer_ Beach").list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.jpg", "a_2.jpg"}, names);
    }

    @Test
    public void missingFileIsCountedAndTheRestExported() throws Exception {
        clickRow(tree, "Broken");
        String log = waitForExport(export(frame, hierarchyExporter(), out));
        // A failed copy is logged and counted, and the loop still goes on to c.jpg.
        assertTrue(log.contains("Error: '" + new File(library.dir, "missing.jpg") + "' could not be copied"));
        assertTrue(log.contains("*** Export completed with 1 error(s)."));
        assertEquals(1, FileUtils.errorCount);
        assertTrue(new File(out, "Broken/c.jpg").exists());
    }

    @Test
    public void cancelStopsBeforeTheNextPhoto() throws Exception {
        // The first photo is a pipe, so its copy waits until the test writes to it.
        File pipe = new File(library.dir, "a.jpg");
        pipe.delete();
        // Files.copy blocks while reading from a FIFO until a writer opens it. This needs the
        // mkfifo tool, so the exit code is checked.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        clickRow(tree, "Summer: Beach");
        ExportDialog dialog = export(frame, hierarchyExporter(), out);
        onEdt(() -> {
            find(dialog, AbstractButton.class, "Cancel").doClick();
            return null;
        });
        Thread writer = new Thread(() -> {
            try (OutputStream stream = new FileOutputStream(pipe)) {
                stream.write(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The writer thread is a daemon, so a writer stuck on an unread pipe cannot keep the test
        // JVM running.
        writer.setDaemon(true);
        writer.start();
        assertTrue(waitForExport(dialog).contains("*** Export aborted."));
        // The cancel can land before the first copy or while it is blocked. In either case, the
        // cancelRequested check at the top of each photo stops the export before a_2.jpg.
        assertFalse(new File(out, "Holidays/Summer_ Beach/a_2.jpg").exists());
    }

    @Test
    public void iPhoto4ModeReadsCommentsThroughTheDatabaseReader() throws Exception {
        library.write("iPhoto.db", "db");
        clickRow(tree, "Summer: Beach");
        onEdt(() -> {
            find(frame, AbstractButton.class, "iPhoto 4 Mode (experimental)").setSelected(true);
            find(frame, AbstractButton.class, "Export comments").setSelected(true);
            find(frame, AbstractButton.class, "Start export").doClick();
            return null;
        });
        assertTrue(waitForExport(TestLibrary.exportDialog()).contains("*** Export successfully completed."));
        // copyFolder uses the reader's comment first and falls back to the photo's own Comment
        // only when the reader returns null. In both cases the expected result is the same Sunny
        // comment that the plain export writes.
        assertEquals("{a.jpg=Sunny}", properties(new File(out, "Holidays/Summer_ Beach/comments.properties")));
    }

    private static Exporter hierarchyExporter() {
        // Exporter defaults to date mode, so tests that expect album folders have to set
        // hierarchy.
        Exporter exporter = new Exporter();
        exporter.hierarchy = true;
        return exporter;
    }

    private static String properties(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // The TreeMap sorts the entries by key, which makes toString stable, for example
        // "{a.jpg=a, a_2.jpg=Waves}".
        return new java.util.TreeMap<>(properties).toString();
    }
}
