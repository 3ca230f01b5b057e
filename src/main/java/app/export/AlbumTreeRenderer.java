package app.export;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Shows each node of the album tree as a check box with its name, checked when it is selected.
 */
public class AlbumTreeRenderer implements TreeCellRenderer {
    /**
     * One check box is reused for every row, so each call must reset all of its state, or the
     * text, check mark or colors of the previous row would show on this one.
     */
    private final JCheckBox checkBox = new JCheckBox();

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        checkBox.setText(value.toString());
        checkBox.setSelected(isChecked(value));
        checkBox.setFont(tree.getFont());
        checkBox.setBackground(selected ? UIManager.getColor("Tree.selectionBackground") : tree.getBackground());
        checkBox.setForeground(selected ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground());
        return checkBox;
    }

    /** The node's selected flag */
    protected boolean isChecked(Object node) {
        // The cast means every node of a tree drawn by this renderer must be a PlistNode; trees of
        // other nodes need a subclass that overrides this.
        return ((PlistNode) node).selected;
    }
}
