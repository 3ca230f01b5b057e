package app.export;

/**
 * Shows each keyword as a check box with its name, checked when it is selected.
 */
public final class KeywordTreeRenderer extends AlbumTreeRenderer {

    @Override
    protected boolean isChecked(Object node) {
        // Keyword trees hold TreeLabelNode, so the base class's PlistNode cast would fail here.
        return ((TreeLabelNode) node).selected;
    }
}
