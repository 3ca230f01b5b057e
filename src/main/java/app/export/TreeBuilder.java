package app.export;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Builds the album, date and keyword trees from the tree that PlistParser makes of AlbumData.xml.
 */
public final class TreeBuilder {

    /** The type of the year and month nodes of the date tree */
    public static final int DATE = 11;

    private TreeBuilder() {
    }

    /** Returns the child stored under the given key, or null */
    static PlistNode findChild(PlistNode parent, String key) {
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            if (key.equals(parent.getChildAt(i).keyName)) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    /** Returns a section of the library's top dict, such as "List of Albums", or null */
    static PlistNode getSection(PlistNode albumRoot, String key) {
        // The library's top dict is the root's first child.
        return findChild(albumRoot.getChildAt(0), key);
    }

    /**
     * Each album becomes a copy of its dict named by its AlbumName, nested under its Parent album;
     * its index is its position in "List of Albums".
     */
    public static PlistNode buildHierarchyTree(PlistNode albumRoot) {
        PlistNode top = new PlistNode(3);
        top.keyName = "Albums";
        PlistNode albums = getSection(albumRoot, "List of Albums");
        PlistNode[] nodes = new PlistNode[albums == null ? 0 : albums.getChildCount()];
        Map<Integer, PlistNode> byId = new HashMap<>();
        for (int i = 0; i < nodes.length; i++) {
            // Cloned so that renaming and nesting leave the parsed library untouched; the export
            // still reads albums from it by index.
            nodes[i] = albums.getChildAt(i).clone();
            nodes[i].keyName = nodes[i].getString("AlbumName");
            // photosOf relies on this position to find the album again in "List of Albums".
            nodes[i].index = i;
            // Only enabled nodes are exported by getSelectedAlbums.
            nodes[i].enabled = true;
            byId.put(nodes[i].getInteger("AlbumId"), nodes[i]);
        }
        for (PlistNode node : nodes) {
            PlistNode parent = byId.get(node.getInteger("Parent"));
            (parent != null ? parent : top).add(node);
        }
        return top;
    }

    /** A node per year holding a node per month of the photos' dates, in calendar order */
    public static PlistNode buildDateTree(PlistNode albumRoot) {
        PlistNode top = new PlistNode(3);
        top.keyName = "Dates";
        PlistNode images = getSection(albumRoot, "Master Image List");
        TreeSet<Integer> months = new TreeSet<>();
        for (int i = 0; images != null && i < images.getChildCount(); i++) {
            // Year times 100 plus month, e.g. March 2006 gives 200603; the sorted set yields each
            // month once, in calendar order.
            months.add(images.getChildAt(i).getYear() * 100 + images.getChildAt(i).getMonth());
        }
        // Tree labels use the default locale, while the export's folder names use Exporter.locale.
        String[] names = new DateFormatSymbols().getMonths();
        PlistNode year = null;
        for (int yearMonth : months) {
            // The set is sorted, so each year gets exactly one node, made at its first month.
            if (year == null || year.index != yearMonth / 100) {
                year = new PlistNode(DATE);
                year.index = yearMonth / 100;
                year.keyName = String.valueOf(year.index);
                top.add(year);
            }
            PlistNode month = new PlistNode(DATE);
            month.index = yearMonth % 100;
            month.keyName = names[month.index - 1];
            // Only month nodes are set enabled here, so year nodes are exported only through their
            // months.
            month.enabled = true;
            year.add(month);
        }
        return top;
    }

    /** A child per keyword of "List of Keywords": its name as label, its id as count */
    public static TreeLabelNode buildKeywordTree(PlistNode albumRoot) {
        TreeLabelNode root = new TreeLabelNode("Keywords", 0);
        PlistNode keywords = getSection(albumRoot, "List of Keywords");
        Map<Integer, String> byId = new TreeMap<>();
        if (keywords != null) {
            for (Enumeration e = keywords.getKeys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                // Keys are keyword ids as text, trimmed before parsing; a key that is not a number
                // throws NumberFormatException. The TreeMap lists keywords by id.
                byId.put(Integer.valueOf(id.trim()), keywords.getString(id));
            }
        }
        for (Map.Entry<Integer, String> keyword : byId.entrySet()) {
            // The count carries the keyword id that the export filter compares with each photo's
            // keywords.
            root.add(new TreeLabelNode(keyword.getValue(), keyword.getKey()));
        }
        return root;
    }

    /** The checked nodes that hold photos (albums and months), in tree order */
    public static PlistNode[] getSelectedAlbums(JTree tree) {
        List<PlistNode> selected = new ArrayList<>();
        Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
        while (e.hasMoreElements()) {
            PlistNode node = (PlistNode) e.nextElement();
            // A checked node counts only when enabled, which the builders set on albums and
            // months.
            if (node.selected && node.enabled) {
                selected.add(node);
            }
        }
        return selected.toArray(new PlistNode[0]);
    }
}
