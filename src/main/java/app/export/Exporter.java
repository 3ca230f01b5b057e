package app.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Exports the checked albums into a folder tree for a web-album generator: the photos are copied
 * into a folder per album (or per year and month) with the generator's files beside them.
 */
public final class Exporter {
    public boolean captions;
    public boolean filenames;
    public boolean comments;
    public boolean separateFiles;
    public boolean ratings;
    public boolean albumIcons;
    public boolean albumFiles;
    /** True for a folder per album as nested in the tree, false for a folder per year and month */
    public boolean hierarchy;
    /** The language of the month folders in date mode */
    public Locale locale = Locale.getDefault();
    /** The ids of the keywords whose photos are left out, or null for none */
    public int[] selectedIndices;
    /** Stops the export before its next photo */
    public volatile boolean cancelRequested = false;

    /**
     * Photos compare field by field from year down to second; List.sort is stable, so photos of
     * the same second keep their earlier order.
     */
    private static final Comparator<PlistNode> DATE_ORDER = Comparator.comparingInt(PlistNode::getYear)
            .thenComparingInt(PlistNode::getMonth).thenComparingInt(PlistNode::getDay)
            .thenComparingInt(PlistNode::getHour).thenComparingInt(PlistNode::getMinute)
            .thenComparingInt(PlistNode::getSecond);

    private File iPhotoDbFile = null;
    private ExporterFrame frame;
    private ExportDialog dialog;

    /** A folder of the export with the photos and the subfolders it gets */
    private static final class Folder {
        final File dir;
        final List<PlistNode> photos = new ArrayList<>();
        final Map<String, Folder> subfolders = new LinkedHashMap<>();

        Folder(File dir) {
            this.dir = dir;
        }

        /** The subfolder of the given name, with the characters a folder name can't hold replaced */
        Folder subfolder(String name) {
            // Path separators, the other characters in the class and control characters become
            // "_", and a name of only dots becomes "_" so it can never be "." or "..". For
            // example, "Summer: Beach" gives "Summer_ Beach". Two names that differ only in
            // replaced characters share one folder.
            String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.+$", "_");
            Folder folder = subfolders.get(safe);
            if (folder == null) {
                folder = new Folder(new File(dir, safe));
                subfolders.put(safe, folder);
            }
            return folder;
        }

        /** Adds this folder and all below it to the list, each before its subfolders */
        void collect(List<Folder> list) {
            // Preorder, so a folder comes before those inside it, and siblings keep the order they
            // were first planned in.
            list.add(this);
            for (Folder folder : subfolders.values()) {
                folder.collect(list);
            }
        }
    }

    /** The library's iPhoto.db, whose comments come first, or null */
    public void setIPhotoDb(File file) {
        iPhotoDbFile = file;
    }

    /**
     * Opens the export dialog over the frame, which stays blocked until the dialog is closed, and
     * copies the photos of the checked nodes of the album tree on a background thread.
     */
    public void export(ExporterFrame frame, JTree albumTree, File outputDir) {
        this.frame = frame;
        final List<Folder> folders = new ArrayList<>();
        // The whole plan is made here, before the background task starts, so that task only reads
        // the finished list.
        plan(frame.albumRoot, TreeBuilder.getSelectedAlbums(albumTree), outputDir).collect(folders);
        dialog = new ExportDialog(frame, false, this);
        // The glass pane keeps the frame from taking input until dialogClosed hides it.
        frame.glassPane.setVisible(true);
        new BackgroundTask() {
            public Object doInBackground() {
                copyFolders(folders);
                return null;
            }

            public void done() {
                dialog.onFinished();
            }
        }.start();
        dialog.setVisible(true);
    }

    /** Hands the frame back once the dialog is closed */
    public void dialogClosed() {
        frame.glassPane.setVisible(false);
    }

    /** Lays out the folders of the export and the photos that each gets */
    private Folder plan(PlistNode albumRoot, PlistNode[] nodes, File outputDir) {
        // Photos keyed by their key in the Master Image List, so KeyList entries can look them up.
        // Without that list, every album exports with no photos.
        Map<String, PlistNode> images = new LinkedHashMap<>();
        PlistNode list = TreeBuilder.getSection(albumRoot, "Master Image List");
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            images.put(list.getChildAt(i).keyName, list.getChildAt(i));
        }
        Folder root = new Folder(outputDir);
        Map<String, PlistNode> datePhotos = new LinkedHashMap<>();
        for (PlistNode node : nodes) {
            List<PlistNode> photos = photosOf(albumRoot, node, images);
            if (hierarchy) {
                Folder folder = root;
                LinkedList<String> path = new LinkedList<>();
                // Climbs to the first top-level node, which gives no folder, and builds the path
                // outermost first. For example, "Summer: Beach" under "Holidays" gives
                // Holidays/Summer_ Beach.
                for (PlistNode n = node; !n.isTopLevel(); n = n.getParent()) {
                    path.addFirst(n.toString());
                }
                for (String name : path) {
                    folder = folder.subfolder(name);
                }
                // A photo in several checked albums is copied into each of their folders.
                folder.photos.addAll(photos);
            } else {
                for (PlistNode photo : photos) {
                    // Keyed by photo key, so in date mode a photo reached through several checked
                    // nodes is exported only once.
                    datePhotos.put(photo.keyName, photo);
                }
            }
        }
        // In date mode the photos go in by date, so the folders are made in calendar order.
        List<PlistNode> byDate = new ArrayList<>(datePhotos.values());
        byDate.sort(DATE_ORDER);
        // getMonth() must be 1 to 12 to index this array. For example, month 3 with Locale.GERMAN
        // gives "März".
        String[] months = new DateFormatSymbols(locale).getMonths();
        // Year and month folders are created in the order they are first met, so sorting first
        // puts them in calendar order. In hierarchy mode datePhotos is empty and nothing is added.
        for (PlistNode photo : byDate) {
            root.subfolder(String.valueOf(photo.getYear())).subfolder(months[photo.getMonth() - 1]).photos.add(photo);
        }
        return root;
    }

    /** An album's photos in its KeyList's order, a month's by date, less the filtered ones */
    private List<PlistNode> photosOf(PlistNode albumRoot, PlistNode node, Map<String, PlistNode> images) {
        List<PlistNode> photos = new ArrayList<>();
        if (node.type == TreeBuilder.DATE) {
            for (PlistNode photo : images.values()) {
                // The parent of a month node is its year node, whose index holds the year; the
                // month node's index holds the month.
                if (photo.getYear() == node.getParent().index && photo.getMonth() == node.index) {
                    photos.add(photo);
                }
            }
            photos.sort(DATE_ORDER);
        } else {
            // node.index is the album's position in "List of Albums", as set by
            // buildHierarchyTree, so it must be looked up in that same list.
            PlistNode album = TreeBuilder.getSection(albumRoot, "List of Albums").getChildAt(node.index);
            PlistNode keys = TreeBuilder.findChild(album, "KeyList");
            for (int i = 0; keys != null && i < keys.getChildCount(); i++) {
                // KeyList keys with no photo in the Master Image List are skipped.
                PlistNode photo = images.get(keys.getChildAt(i).keyName);
                if (photo != null) {
                    photos.add(photo);
                }
            }
        }
        photos.removeIf(this::isExcluded);
        return photos;
    }

    /** True when one of the photo's keywords is among the selected ones */
    private boolean isExcluded(PlistNode photo) {
        PlistNode keywords = TreeBuilder.findChild(photo, "Keywords");
        // With no selected ids, or a photo without Keywords, the photo stays in.
        for (int i = 0; selectedIndices != null && keywords != null && i < keywords.getChildCount(); i++) {
            for (int id : selectedIndices) {
                // Each keyword child's keyName holds an id as text and is trimmed before it is
                // compared with the selected ids.
                if (keywords.getChildAt(i).keyName.trim().equals(String.valueOf(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs on the background thread */
    private void copyFolders(List<Folder> folders) {
        IPhotoDbReader db = null;
        // Without the database, comments come only from each photo's "Comment". An unreadable
        // database counts as one error and the export goes on without it.
        if (iPhotoDbFile != null) {
            try {
                db = new IPhotoDbReader(iPhotoDbFile);
            } catch (IOException e) {
                error("'" + iPhotoDbFile + "' could not be read: " + e);
            }
        }
        for (int i = 0; i < folders.size() && !cancelRequested; i++) {
            copyFolder(folders.get(i), db);
            // A folder cut short by a cancel is not counted as done, so the bar stops at i of n.
            progress(dialog.albumBar, cancelRequested ? i : i + 1, folders.size());
        }
    }

    /** Copies the folder's photos and writes the files of the chosen options beside them */
    private void copyFolder(Folder folder, IPhotoDbReader db) {
        // mkdirs also makes missing parents. Its result is not checked: if it fails, each copy
        // into the folder fails and is logged.
        folder.dir.mkdirs();
        Properties labels = new Properties();
        Properties notes = new Properties();
        Properties stars = new Properties();
        List<String> names = new ArrayList<>();
        Set<String> used = new HashSet<>();
        progress(dialog.currentAlbumBar, 0, folder.photos.size());
        for (int i = 0; i < folder.photos.size(); i++) {
            // Checked only between photos, so a copy under way always finishes. A cancelled folder
            // gets no properties files and no albumfiles.txt.
            if (cancelRequested) {
                return;
            }
            PlistNode photo = folder.photos.get(i);
            File source = new File(photo.getString("ImagePath"));
            // The name is reserved before the copy, so a photo whose copy fails still keeps its
            // name from the others.
            String name = uniqueName(source.getName(), used);
            try {
                // Overwrites files left in the folder by an earlier export.
                Files.copy(source.toPath(), new File(folder.dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Only copied photos are listed, so failed ones stay out of albumfiles.txt and the
                // folder icon.
                names.add(name);
                String caption = photo.getString("Caption");
                // A caption equal to the file's base name is kept only when filenames is set. For
                // example, a.jpg with caption "a" gets a label only then.
                if (captions && caption != null && !caption.isEmpty()
                        && (filenames || !caption.equals(baseName(source.getName())))) {
                    labels.setProperty(name, caption);
                }
                if (comments) {
                    // The database comment wins; the photo's own "Comment" is used when there is
                    // no database or it has no comment for this key.
                    String comment = (db != null) ? db.getComment(photo.keyName) : null;
                    comment = (comment == null) ? photo.getString("Comment") : comment;
                    if (comment != null && !comment.isEmpty()) {
                        if (separateFiles) {
                            // Named after the exported file, e.g. a.jpg.txt beside a.jpg.
                            Files.write(new File(folder.dir, name + ".txt").toPath(), comment.getBytes(StandardCharsets.UTF_8));
                        } else {
                            notes.setProperty(name, comment);
                        }
                    }
                }
                int rating = photo.getInteger("Rating");
                // Ratings outside 1 to 5 are left out.
                if (ratings && rating >= 1 && rating <= 5) {
                    stars.setProperty(name, String.valueOf(rating));
                }
            } catch (IOException e) {
                error("'" + source + "' could not be copied: " + e);
            }
            progress(dialog.currentAlbumBar, i + 1, folder.photos.size());
        }
        // Counted before the subfolder names are appended below.
        int photoCount = names.size();
        try {
            store(labels, folder.dir, "labels.properties");
            store(notes, folder.dir, "comments.properties");
            store(stars, folder.dir, "ratings.properties");
            if (albumIcons && photoCount > 0) {
                Properties meta = new Properties();
                // The first photo that was copied.
                meta.setProperty("folderIcon", names.get(0));
                store(meta, folder.dir, "meta.properties");
            }
            // albumfiles.txt lists this folder's photos first, then its subfolders, each in its
            // own order.
            names.addAll(folder.subfolders.keySet());
            if (albumFiles && !names.isEmpty()) {
                Files.write(new File(folder.dir, "albumfiles.txt").toPath(), names, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            error("The files of '" + folder.dir + "' could not be written: " + e);
        }
        log(folder.dir.getPath() + ": " + photoCount + " photo(s)");
    }

    /** Writes the properties into the folder unless they are empty */
    private static void store(Properties properties, File dir, String fileName) throws IOException {
        // Empty properties write no file at all.
        if (!properties.isEmpty()) {
            try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                properties.store(out, null);
            }
        }
    }

    /** The name, or the name with _2, _3, ... before its extension when one of the folder has it */
    private static String uniqueName(String name, Set<String> used) {
        String base = baseName(name);
        String unique = name;
        // Compared in lower case, so "A.jpg" and "a.jpg" clash. A second "a.jpg" becomes
        // "a_2.jpg", a third "a_3.jpg"; the extension stays at the end.
        for (int i = 2; !used.add(unique.toLowerCase()); i++) {
            unique = base + "_" + i + name.substring(base.length());
        }
        return unique;
    }

    /** The file name without its extension */
    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".hidden" whole, as it does a name with no dot.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void error(String message) {
        FileUtils.errorCount++;
        log("Error: " + message);
    }

    private void log(final String line) {
        // Called from the background thread, so the text is appended on the Swing thread.
        SwingUtilities.invokeLater(() -> dialog.logArea.append(line + ExporterFrame.lineSeparator));
    }

    private void progress(final JProgressBar bar, final int value, final int maximum) {
        SwingUtilities.invokeLater(() -> {
            // The maximum is set first so the value is not clamped to the old maximum.
            bar.setMaximum(maximum);
            bar.setValue(value);
        });
    }
}
