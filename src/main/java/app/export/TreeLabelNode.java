package app.export;

import javax.swing.tree.DefaultMutableTreeNode;

public final class TreeLabelNode extends DefaultMutableTreeNode {
    /** Whether or not this node is selected. */
    public boolean selected;

    public int count;

    /** The text to display */
    private String label;

    public TreeLabelNode(String label, int count) {
        this.label = label;
        this.count = count;
        selected = false;
    }

    @Override
    public final String toString() {
        return label;
    }
}
