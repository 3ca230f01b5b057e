/*
 * A Swing window for exporting an iPhoto library. It finds AlbumData.xml in a chosen folder and
 * parses it with SAX into a PlistNode tree. From that tree it shows album checkboxes, grouped by
 * album hierarchy and by date, plus a keyword filter tree. The constructor builds the widgets,
 * restores saved paths and tries a first load. loadAlbumData locates the file and calls
 * parseAlbumData, which fills albumRoot, albumTree and keywordTree. Clicks on tree nodes keep
 * parent and child selection in step, and startExport checks the inputs, prepares the output
 * folder, copies the option states into an Exporter and hands it albumTree and outputDir.
 */
package app.export;

import iptja.Main;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class ExporterFrame extends JFrame {

    /**
     * Platform path separator, read once at class load; the constructor uses it to build the
     * default library path under the user's home folder.
     */
    public static final String fileSeparator = System.getProperty( "file.separator" );
    public static final String lineSeparator = System.getProperty( "line.separator" );

    /**
     * The AlbumData.xml found by loadAlbumData, or null when the last search found none;
     * startExport refuses to run unless this is non-null and still exists.
     */
    private File albumDataFile = null;
    /**
     * Recomputed at each startExport from an iPhoto.db lying next to AlbumData.xml, and null when
     * there is none.
     */
    private File iPhotoDbFile = null;
    /**
     * Set by startExport from the output field after the blank check and before the existence
     * check, then passed to the Exporter.
     */
    public File outputDir = null;

    /**
     * Root produced by PlistParser and the source for all three trees. If a new parse fails before
     * it is assigned, it keeps the value from the previous load, and the error path still rebuilds
     * the keyword tree from it.
     */
    public PlistNode albumRoot = null;
    /**
     * Created once in the constructor and reused by every filter dialog. Its root is replaced on
     * each parse, and startExport reads the selected flags of its top-level nodes.
     */
    private JTree keywordTree = null;

    /**
     * Once installed as the glass pane and made visible, this swallows every keystroke here. The
     * empty mouse listener added in the constructor makes it catch mouse events too, and it shows
     * a wait cursor.
     */
    public final JComponent glassPane = new JComponent() {
        public final void processKeyEvent(KeyEvent event) {
            event.consume();
        }
    };
    /**
     * Widget fields, all null until initComponents has run, so the constructor must call it before
     * touching any of them.
     */
    private javax.swing.ButtonGroup modeGroup;
    private javax.swing.JButton inputBrowseButton;
    private javax.swing.JButton outputBrowseButton;
    private javax.swing.JButton filterButton;
    private javax.swing.JButton startButton;
    private javax.swing.JCheckBox deleteOutputCheck;
    private javax.swing.JCheckBox captionsCheck;
    private javax.swing.JCheckBox commentsCheck;
    private javax.swing.JCheckBox separateFilesCheck;
    private javax.swing.JCheckBox ratingsCheck;
    private javax.swing.JComboBox languageCombo;
    private javax.swing.JCheckBox rememberCheck;
    private javax.swing.JCheckBox albumIconCheck;
    private javax.swing.JCheckBox albumFilesCheck;
    private javax.swing.JCheckBox filenameCheck;

    private javax.swing.JCheckBox iPhoto4Check;
    private javax.swing.JLabel inputLabel;
    private javax.swing.JLabel outputLabel;
    private javax.swing.JLabel languageLabel;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JPanel generalPanel;
    private javax.swing.JPanel albumPanel;
    private javax.swing.JPanel exportOptionsPanel;

    private javax.swing.JPanel exportModePanel;
    private javax.swing.JScrollPane albumScrollPane;
    private javax.swing.JTree albumTree;
    private javax.swing.JRadioButton hierarchyRadio;
    private javax.swing.JRadioButton dateRadio;
    private javax.swing.JTextField inputField;
    private javax.swing.JTextField outputField;


    /**
     * Order matters here: the widgets must exist before the trees are configured, and the trees
     * must be configured before loadAlbumData can fill them.
     */
    public ExporterFrame() {
        initComponents();

        // configure tree
        albumTree.setRootVisible( false );
        albumTree.setShowsRootHandles( true );
        // Placeholder hidden root of the album tree. parseAlbumData hangs the loaded hierarchy and
        // date subtrees under whatever root the model holds, so after a load this same object
        // carries the albums.
        final PlistNode emptyNode = new PlistNode( 10 );
        ((DefaultTreeModel) albumTree.getModel()).setRoot( emptyNode );

        // setup keyword tree
        keywordTree = new JTree( new DefaultTreeModel( null ) );
        keywordTree.setShowsRootHandles( false );
        keywordTree.setRootVisible( false );
        keywordTree.setCellRenderer( new KeywordTreeRenderer() );
        keywordTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        // handle clicks
        keywordTree.addMouseListener( new MouseAdapter() {
            // A click outside any row gives row -1, for which no path is returned, so the null
            // check ignores it. Only single clicks toggle, so a double click does not flip the
            // flag twice.
            public final void mouseClicked( final MouseEvent e ) {
                if ( e.getClickCount() == 1 ) {
                    final int row = keywordTree.getRowForLocation( e.getX(), e.getY() );
                    final TreePath path = keywordTree.getPathForRow( row );
                    if ( path != null ) {
                        // The cast assumes every keyword node is a TreeLabelNode, which is what
                        // TreeBuilder.buildKeywordTree must supply.
                        final TreeLabelNode node = (TreeLabelNode) path.getLastPathComponent();

                        // toggle selected flag
                        // Only this node's flag flips; keyword selection is not propagated to
                        // children or parents.
                        node.selected = !node.selected;

                        // repaint tree
                        ((DefaultTreeModel) keywordTree.getModel()).nodeChanged( node );
                    }
                }
            }
        } );

        // save session settings when the window is closing
        addWindowListener( new WindowAdapter() {
            // With EXIT_ON_CLOSE, this listener still runs before the process exits. When the
            // remember box is checked, both field texts are stored as they are, blank ones
            // included. Otherwise both keys are removed, so the next start behaves as a first run.
            public final void windowClosing( final WindowEvent e ) {
                if ( rememberCheck.isSelected() ) {
                    Main.preferences.put( "pathInput", inputField.getText() );
                    Main.preferences.put( "pathOutput", outputField.getText() );
                } else {
                    Main.preferences.remove( "pathInput" );
                    Main.preferences.remove( "pathOutput" );
                }
            }
        } );

        // set the user-defined path (if it exists) or default path
        boolean doPerformDefaultSearch = true;
        // A stored key, even a blank one, means the user chose to remember, so the box is
        // re-checked. For example, a saved blank input leaves doPerformDefaultSearch true, and the
        // default library path is then tried.
        if ( Main.preferences.get( "pathInput", null ) != null ) {
            if ( !Main.preferences.get( "pathInput", "" ).trim().equals( "" ) ) {
                inputField.setText( Main.preferences.get( "pathInput", "" ) );
                doPerformDefaultSearch = false;
                // true suppresses the not-found dialog at startup; a parse error still shows its
                // own dialog from parseAlbumData.
                loadAlbumData( true );
            }
            if ( !Main.preferences.get( "pathOutput", "" ).trim().equals( "" ) ) {
                outputField.setText( Main.preferences.get( "pathOutput", "" ) );
            }
            rememberCheck.setSelected( true );
        }
        if ( doPerformDefaultSearch ) {
            // Default library location, for example /Users/name/Pictures/iPhoto Library on a Mac.
            final String defaultFolder = System.getProperty( "user.home" ) + fileSeparator + "Pictures" + fileSeparator + "iPhoto Library";
            if ( !new File( defaultFolder ).exists() ) {
                ( (DefaultTreeModel) albumTree.getModel() ).setRoot( emptyNode );
            } else {
                inputField.setText( defaultFolder );
                // loadAlbumData returns false only when no AlbumData.xml was found. A file that
                // fails to parse still returns true, so the partly filled tree is kept.
                if ( !loadAlbumData( true ) ) {
                    ( (DefaultTreeModel) albumTree.getModel() ).setRoot( emptyNode );
                }
            }
        } else {
            ( (DefaultTreeModel) albumTree.getModel() ).setRoot( emptyNode );
        }

        // allow drop operations onto the input field
        final DropTargetListener inputDropListener = new DropTargetListener() {
            public final void dragEnter( DropTargetDragEvent p1 ) {
            }
            public final void dragExit( DropTargetEvent p1 ) {
            }
            public final void dragOver( DropTargetDragEvent p1 ) {
            }
            // Takes the first flavor that carries a Java file list and uses only the first dropped
            // file. dropComplete is called before loading so the drag source is released first.
            // Anything thrown, such as an empty list, is printed and ends in rejectDrop, as does a
            // drop with no file-list flavor.
            public final void drop( DropTargetDropEvent dtde ) {
                try {
                    final Transferable tr = dtde.getTransferable();
                    final DataFlavor[] flavors = tr.getTransferDataFlavors();
                    for ( int i = 0 ; i < flavors.length ; i++ ) {
                        if ( flavors[ i ].isFlavorJavaFileListType() ) {
                            dtde.acceptDrop( dtde.getDropAction() );
                            final List files = (List) tr.getTransferData( flavors[ i ] );
                            inputField.setText( files.get( 0 ).toString() );
                            dtde.dropComplete( true );
                            // false lets loadAlbumData show the not-found dialog. Because a
                            // dropped plain file is not a directory, it always ends there.
                            loadAlbumData( false );
                            return;
                        }
                    }
                } catch ( final Throwable t ) {
                    t.printStackTrace();
                }
                dtde.rejectDrop();
            }
            public final void dropActionChanged( DropTargetDragEvent p1 ) {
            }
        };
        // The DropTarget registers itself on the field, so no reference needs to be kept. Since
        // the field is not editable, drops, Browse and saved preferences are the only ways to fill
        // it.
        new DropTarget( inputField, inputDropListener );

        // allow drop operations onto the output field
        final DropTargetListener outputDropListener = new DropTargetListener() {
            public final void dragEnter( DropTargetDragEvent p1 ) {
            }
            public final void dragExit( DropTargetEvent p1 ) {
            }
            public final void dragOver( DropTargetDragEvent p1 ) {
            }
            // Same handling as the input drop, but the path is only stored. It is checked when
            // Start export is pressed.
            public final void drop( DropTargetDropEvent dtde ) {
                try {
                    final Transferable tr = dtde.getTransferable();
                    final DataFlavor[] flavors = tr.getTransferDataFlavors();
                    for ( int i = 0 ; i < flavors.length ; i++ ) {
                        if ( flavors[ i ].isFlavorJavaFileListType() ) {
                            dtde.acceptDrop( dtde.getDropAction() );
                            final List files = (List) tr.getTransferData( flavors[ i ] );
                            outputField.setText( files.get( 0 ).toString() );
                            dtde.dropComplete( true );
                            return;
                        }
                    }
                } catch ( final Throwable t ) {
                    t.printStackTrace();
                }
                dtde.rejectDrop();
            }
            public final void dropActionChanged( DropTargetDragEvent p1 ) {
            }
        };
        new DropTarget( outputField, outputDropListener );

        // use custom tree cell renderer
        albumTree.setCellRenderer( new AlbumTreeRenderer() );

        // force selection mode to be single tree selection
        albumTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );

        // handle presses
        albumTree.addMouseListener( new MouseAdapter() {
            // The new state comes from the clicked node. For example, if parent P has children A
            // and B with B checked, checking A makes every child of P checked, so P is checked
            // too, and the same test then runs at P's parent.
            public final void mouseClicked( final MouseEvent e ) {
                if ( e.getClickCount() == 1 ) {
                    final int row = albumTree.getRowForLocation( e.getX(), e.getY() );
                    final TreePath path = albumTree.getPathForRow( row );
                    if ( path != null ) {
                        final PlistNode n = (PlistNode) path.getLastPathComponent();

                        final boolean state = !n.selected;
                        // The new state is pushed down through the subtree before parents are
                        // adjusted, so selectParents sees the updated children.
                        n.setSelectedRecursive( state, true );
                        // Unchecking any node clears every ancestor up to the top level, while
                        // checking fills in an ancestor only when all of its children are checked.
                        if ( !state ) {
                            deselectParents( n );
                        } else {
                            selectParents( n );
                        }

                        ( (DefaultTreeModel) albumTree.getModel() ).nodeChanged( n );
                        // The children and parents changed too, so the whole tree is repainted.
                        albumTree.repaint();
                    }
                }
            }
        } );

        // fill language combo box
        languageCombo.setModel( new DefaultComboBoxModel( Locale.getAvailableLocales() ) );
        languageCombo.setSelectedItem( Locale.getDefault() );

        // set up glasspane
        glassPane.addMouseListener( new MouseAdapter() {
        } );
        // The wait cursor shows only while the glass pane is visible.
        glassPane.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        setGlassPane( glassPane );

        // Centering with a null parent needs the final size, so pack must come first.
        pack();
        setLocationRelativeTo( null );
    }

    /**
     * Walks upward recursively. Each ancestor gets setSelectedRecursive(false, false) until a node
     * reporting isTopLevel is reached. That node is cleared as the parent of its child, but
     * nothing above it is touched. A top-level child changes nothing.
     */
    public final void deselectParents( final PlistNode child ) {
        if ( !child.isTopLevel() ) {
            final PlistNode parent = child.getParent();

            parent.setSelectedRecursive( false, false );
            deselectParents( parent );
        }
    }

    /**
     * The parent is checked only when every one of its children is checked, and the walk continues
     * upward either way. If the parent stays unchecked, each higher ancestor fails the same test,
     * so only the nearest fully checked levels change. The loop always has at least one child, the
     * caller.
     */
    public final void selectParents( final PlistNode child ) {
        if ( !child.isTopLevel() ) {
            final PlistNode parent = child.getParent();

            boolean allSelected = true;
            for ( int i = 0, n = parent.getChildCount() ; i < n ; i++ ) {
                final PlistNode sibling = parent.getChildAt( i );
                if ( !sibling.selected ) {
                    allSelected = false;
                    break;
                }
            }
            if ( allSelected ) {
                parent.setSelectedRecursive( true, false );
            }

            selectParents( parent );
        }
    }

    /**
     * Clears the hidden root and adds the hierarchy subtree first, so it is row 0. addAlbumNode
     * then appends the date subtree after it. Neither fires model events; parseAlbumData notifies
     * the model afterwards.
     */
    private void replaceAlbumNodes( final PlistNode newRoot ) {
        ( (DefaultMutableTreeNode) ( (DefaultTreeModel) albumTree.getModel() ).getRoot() ).removeAllChildren();
        ( (DefaultMutableTreeNode) ( (DefaultTreeModel) albumTree.getModel() ).getRoot() ).add( newRoot );
    }

    private void addAlbumNode( final PlistNode newRoot ) {
        ( (DefaultMutableTreeNode) ( (DefaultTreeModel) albumTree.getModel() ).getRoot() ).add( newRoot );
    }

    /**
     * setRoot fires a structure change, so an open keyword tree repaints with the new nodes.
     */
    private void setKeywordRoot( final DefaultMutableTreeNode root ) {
        ( (DefaultTreeModel) keywordTree.getModel() ).setRoot( root );
    }

    private void parseAlbumData() {
        PlistParser handler = null;
        SAXParser parser = null;
        // counter records how many steps were reached, so the error dialog shows where parsing
        // stopped; 1000 is added if rebuilding the keyword tree in the handler also fails. The
        // dialog rebuilds only the trees whose step was passed, so it does not fail again.
        int counter = 0;
        try {
            // Each counter++ precedes the step it names. For example, a failure inside
            // parser.parse leaves counter at 2.
            handler = new PlistParser();

            counter++;
            // Features are set on the factory before newSAXParser, so the parser it builds carries
            // them.
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            parser = factory.newSAXParser();

            counter++;
            // SAX feeds the whole file to PlistParser's callbacks; handler.root is complete only
            // after this returns.
            parser.parse( albumDataFile, handler );

            counter++;
            albumRoot = handler.root;

            counter++;
            // Both views are built from the same albumRoot: first the album hierarchy, then the
            // year/month tree.
            replaceAlbumNodes( TreeBuilder.buildHierarchyTree( albumRoot ) );

            counter++;
            addAlbumNode( TreeBuilder.buildDateTree( albumRoot ) );

            counter++;
            ( (DefaultTreeModel) albumTree.getModel() ).nodeStructureChanged( (PlistNode) ( (DefaultTreeModel) albumTree.getModel() ).getRoot() );

            counter++;
            // The root is hidden, so row 0 is the hierarchy subtree and row 1 the date subtree.
            // Expanding row 1 first keeps that index valid, because expanding row 0 first would
            // push the date subtree further down.
            albumTree.expandRow( 1 );

            counter++;
            albumTree.expandRow( 0 );

            counter++;
            // The keyword tree is built last, from the same albumRoot.
            setKeywordRoot( TreeBuilder.buildKeywordTree( albumRoot ) );
        } catch ( final Throwable t ) {
            // The keyword tree is rebuilt here so the filter dialog still has content when a later
            // step such as tree expansion failed.
            t.printStackTrace();
            try {
                setKeywordRoot( TreeBuilder.buildKeywordTree( albumRoot ) );
            } catch ( final Exception e ) {
                counter += 1000;
            }
            // The tree dumps are rebuilt only for steps already passed. For example, a failure in
            // buildDateTree leaves counter at 5, so entry 5 is rebuilt (5 > 4) and entry 6 prints
            // % (5 is not > 5). The % 1000 strips the keyword-failure marker before the
            // comparison.
            JOptionPane.showMessageDialog( null, "An error occured: *" + t.toString() + "\n\n" +
                    "1=" + handler + "\n" +
                    "2=" + parser + "\n" +
                    "3=" + albumDataFile + "\n" +
                    "4=" + albumRoot + "\n" +
                    "5=" + ( albumRoot != null && counter % 1000 > 4 ? TreeBuilder.buildHierarchyTree( albumRoot ) + "\n" : "%\n" ) +
                    "6=" + ( albumRoot != null && counter % 1000 > 5 ? TreeBuilder.buildDateTree( albumRoot ) + "\n" : "%\n" ) + "8=" + ( albumTree != null ? albumTree.getModel() : "%" ) + "\n" + "A=" + ( keywordTree != null ? keywordTree.getModel() : "%" ) + "\n" + "B=" + ( albumRoot != null && albumRoot.getChildCount() > 0 ? albumRoot.getChildAt( 0 ) : "%" ) + "\n" + "COUNTER=" + counter + "\n" + t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Builds every widget and lays them out with the org.jdesktop.layout GroupLayout. The disabled
     * start states of separateFilesCheck and languageCombo match their unchecked controls,
     * commentsCheck and dateRadio.
     */
    private void initComponents() {
        modeGroup = new javax.swing.ButtonGroup();
        inputPanel = new javax.swing.JPanel();
        inputLabel = new javax.swing.JLabel();
        inputField = new javax.swing.JTextField();
        inputBrowseButton = new javax.swing.JButton();
        outputLabel = new javax.swing.JLabel();
        outputField = new javax.swing.JTextField();
        outputBrowseButton = new javax.swing.JButton();
        generalPanel = new javax.swing.JPanel();
        deleteOutputCheck = new javax.swing.JCheckBox();
        rememberCheck = new javax.swing.JCheckBox();
        albumFilesCheck = new javax.swing.JCheckBox();
        iPhoto4Check = new javax.swing.JCheckBox();
        albumPanel = new javax.swing.JPanel();
        albumScrollPane = new javax.swing.JScrollPane();
        albumTree = new javax.swing.JTree();
        startButton = new javax.swing.JButton();
        exportOptionsPanel = new javax.swing.JPanel();
        captionsCheck = new javax.swing.JCheckBox();
        commentsCheck = new javax.swing.JCheckBox();
        separateFilesCheck = new javax.swing.JCheckBox();
        ratingsCheck = new javax.swing.JCheckBox();
        albumIconCheck = new javax.swing.JCheckBox();
        filenameCheck = new javax.swing.JCheckBox();
        exportModePanel = new javax.swing.JPanel();
        hierarchyRadio = new javax.swing.JRadioButton();
        dateRadio = new javax.swing.JRadioButton();
        languageLabel = new javax.swing.JLabel();
        languageCombo = new javax.swing.JComboBox();
        filterButton = new javax.swing.JButton();

        // Closing the window ends the process, after the constructor's windowClosing listener has
        // saved or cleared the paths.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("iPhoto to JAlbum Exporter");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        inputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Input / output"));
        inputLabel.setText("Path to 'iPhoto Library'");

        // Not editable: the input path changes only through Browse, a drop or the saved
        // preference, each of which triggers a reload.
        inputField.setEditable(false);

        inputBrowseButton.setText("Browse...");
        inputBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseInputFolder();
            }
        });

        outputLabel.setText("Output folder");

        outputBrowseButton.setText("Browse...");
        outputBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseOutputFolder();
            }
        });

        // In each add(component, min, preferred, max) call, the text fields prefer 365 pixels and
        // may grow without limit, while labels and buttons keep their preferred size.
        org.jdesktop.layout.GroupLayout inputPanelLayout = new org.jdesktop.layout.GroupLayout(inputPanel);
        inputPanel.setLayout(inputPanelLayout);
        inputPanelLayout.setHorizontalGroup(
            inputPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(inputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(inputPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, outputLabel)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, inputLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(inputPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(inputPanelLayout.createSequentialGroup()
                        .add(inputField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(inputBrowseButton))
                    .add(inputPanelLayout.createSequentialGroup()
                        .add(outputField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(outputBrowseButton)))
                .addContainerGap())
        );

        inputPanelLayout.setVerticalGroup(
            inputPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(inputPanelLayout.createSequentialGroup()
                .add(inputPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(inputLabel)
                    .add(inputBrowseButton)
                    .add(inputField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(inputPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(outputLabel)
                    .add(outputBrowseButton)
                    .add(outputField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        generalPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("General options"));
        deleteOutputCheck.setText("Delete output folder");
        deleteOutputCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        rememberCheck.setText("Remember input/output settings");
        rememberCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // On by default and passed to the Exporter as albumFiles.
        albumFilesCheck.setSelected(true);
        albumFilesCheck.setText("Use 'albumfiles.txt' for sorting");
        albumFilesCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        iPhoto4Check.setText("iPhoto 4 Mode (experimental)");
        iPhoto4Check.setMargin(new java.awt.Insets(0, 0, 0, 0));
        org.jdesktop.layout.GroupLayout generalPanelLayout = new org.jdesktop.layout.GroupLayout(generalPanel);
        generalPanel.setLayout(generalPanelLayout);
        generalPanelLayout.setHorizontalGroup(
            generalPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(generalPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(deleteOutputCheck)
                    .add(rememberCheck)
                    .add(albumFilesCheck)
                    .add(iPhoto4Check))
                .addContainerGap(103, Short.MAX_VALUE))
        );

        generalPanelLayout.setVerticalGroup(
            generalPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(generalPanelLayout.createSequentialGroup()
                .add(deleteOutputCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(rememberCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(albumFilesCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(iPhoto4Check)
                .addContainerGap(3, Short.MAX_VALUE))
        );

        albumPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("iPhoto album archive"));
        albumScrollPane.setViewportView(albumTree);

        org.jdesktop.layout.GroupLayout albumPanelLayout = new org.jdesktop.layout.GroupLayout(albumPanel);
        albumPanel.setLayout(albumPanelLayout);
        albumPanelLayout.setHorizontalGroup(
            albumPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(albumPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(albumScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
                .addContainerGap())
        );

        albumPanelLayout.setVerticalGroup(
            albumPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(albumPanelLayout.createSequentialGroup()
                .add(albumScrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
                .addContainerGap())
        );

        startButton.setText("Start export");
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startExport();
            }
        });

        exportOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Export options"));
        // Captions and album icons start checked; comments, ratings and filenames start unchecked.
        captionsCheck.setSelected(true);
        captionsCheck.setText("Export captions");
        captionsCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        commentsCheck.setText("Export comments");
        commentsCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        commentsCheck.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                updateSeparateFilesState();
            }
        });

        separateFilesCheck.setText("Use separate files");
        // Disabled until comments are checked. Disabling does not clear the check, so startExport
        // passes whatever state the box last had.
        separateFilesCheck.setEnabled(false);
        separateFilesCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        ratingsCheck.setText("Export ratings");
        ratingsCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        albumIconCheck.setSelected(true);
        albumIconCheck.setText("Set album folder icon");
        albumIconCheck.setMargin(new java.awt.Insets(0, 0, 0, 0));
        filenameCheck.setText("Use filename");
        org.jdesktop.layout.GroupLayout exportOptionsPanelLayout = new org.jdesktop.layout.GroupLayout(exportOptionsPanel);
        exportOptionsPanel.setLayout(exportOptionsPanelLayout);
        // filenameCheck and separateFilesCheck are indented 26 pixels under captionsCheck and
        // commentsCheck.
        exportOptionsPanelLayout.setHorizontalGroup(
            exportOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(exportOptionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(exportOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(exportOptionsPanelLayout.createSequentialGroup()
                        .add(26, 26, 26)
                        .add(filenameCheck))
                    .add(captionsCheck)
                    .add(exportOptionsPanelLayout.createSequentialGroup()
                        .add(26, 26, 26)
                        .add(separateFilesCheck))
                    .add(commentsCheck)
                    .add(ratingsCheck)
                    .add(albumIconCheck))
                .addContainerGap(173, Short.MAX_VALUE))
        );

        // Gives the three main option boxes one common width.
        exportOptionsPanelLayout.linkSize(new java.awt.Component[] {captionsCheck, commentsCheck, ratingsCheck}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        exportOptionsPanelLayout.setVerticalGroup(
            exportOptionsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(exportOptionsPanelLayout.createSequentialGroup()
                .add(captionsCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(filenameCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(commentsCheck, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 15, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(separateFilesCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(ratingsCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(albumIconCheck))
        );

        // Forces one common row height on all six option boxes, with commentsCheck fixed at a
        // preferred height of 15.
        exportOptionsPanelLayout.linkSize(new java.awt.Component[] {captionsCheck, commentsCheck, separateFilesCheck, ratingsCheck, albumIconCheck, filenameCheck}, org.jdesktop.layout.GroupLayout.VERTICAL);

        exportModePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Export mode"));
        // The group makes the two modes exclusive. Selecting the hierarchy mode deselects
        // dateRadio and fires its item event, so its single listener also disables the combo
        // again.
        modeGroup.add(hierarchyRadio);
        hierarchyRadio.setSelected(true);
        hierarchyRadio.setText("iPhoto album hierarchy");
        hierarchyRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        modeGroup.add(dateRadio);
        dateRadio.setText("Date hierarchy (year / month)");
        dateRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dateRadio.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                updateLanguageState();
            }
        });

        languageLabel.setText("Language:");
        // Placeholder items, replaced by the Locale list in the constructor.
        languageCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] {"Item 1", "Item 2", "Item 3", "Item 4" }));
        languageCombo.setEnabled(false);
        org.jdesktop.layout.GroupLayout exportModePanelLayout = new org.jdesktop.layout.GroupLayout(exportModePanel);
        exportModePanel.setLayout(exportModePanelLayout);
        exportModePanelLayout.setHorizontalGroup(
            exportModePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(exportModePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(exportModePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(hierarchyRadio)
                    .add(exportModePanelLayout.createSequentialGroup()
                        .add(17, 17, 17)
                        .add(languageLabel)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(languageCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(dateRadio))
                .addContainerGap(125, Short.MAX_VALUE))
        );

        exportModePanelLayout.setVerticalGroup(
            exportModePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(exportModePanelLayout.createSequentialGroup()
                .add(hierarchyRadio)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(dateRadio)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(exportModePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(languageLabel)
                    .add(languageCombo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        filterButton.setText("Set filter...");
        filterButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showFilterDialog();
            }
        });

        // The input panel spans the top. Below it, the album tree fills the left and the option
        // panels stack on the right, with the filter and start buttons at the bottom.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(inputPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(albumPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, exportOptionsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(generalPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                .add(filterButton)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 142, Short.MAX_VALUE)
                                .add(startButton))
                            .add(exportModePanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // A 20-pixel gap sits above the input panel, the general panel has a preferred height of
        // 119, and the gap above the buttons stretches from 72 pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(inputPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, 0)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(generalPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 119, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(exportOptionsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(exportModePanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 72, Short.MAX_VALUE)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(startButton)
                            .add(filterButton)))
                    .add(albumPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

    }

    /**
     * The same keywordTree is moved into a new scroll pane each time, so toggled flags survive
     * between openings. The dialog is modal with no buttons: setVisible blocks until it is closed,
     * and whatever flags are set at that point remain.
     */
    private void showFilterDialog() {
        final JLabel l = new JLabel( "Exclude images with keywords:" );
        l.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 0 ) );
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BorderLayout() );
        mainPanel.add( l, BorderLayout.NORTH );
        mainPanel.add( new JScrollPane( keywordTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ), BorderLayout.CENTER );
        mainPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        final JDialog dlg = new JDialog( this, "Filter", true );
        dlg.getContentPane().add( mainPanel );
        dlg.pack();
        dlg.setLocationRelativeTo( this );
        dlg.setVisible( true );
    }

    /**
     * Enables the language choice only for the date mode, where the locale is used.
     */
    private void updateLanguageState() {
        languageCombo.setEnabled( dateRadio.isSelected() );
    }

    /**
     * Allows the separate-files option only while comments are exported.
     */
    private void updateSeparateFilesState() {
        separateFilesCheck.setEnabled( commentsCheck.isSelected() );
    }

    /**
     * Checks run in order: input file, album selection, output text, output existence, then the
     * confirmation to delete or overwrite. Any failure shows a dialog and returns before the
     * Exporter is created.
     */
    private void startExport() {
        if ( ( albumDataFile != null ) && ( albumDataFile.exists() ) ) {
            // check for 'iPhoto.db' in the same folder
            {
                // Looked up on each export, so an iPhoto.db added or removed since the last load
                // is noticed.
                final File parentFolder = albumDataFile.getParentFile();
                final File iPhotoDb = new File( parentFolder, "iPhoto.db" );
                if ( iPhotoDb.exists() ) {
                    iPhotoDbFile = iPhotoDb;
                } else {
                    iPhotoDbFile = null;
                }
            }
            if ( TreeBuilder.getSelectedAlbums( albumTree ).length == 0 ) {
                JOptionPane.showMessageDialog( null, "No albums are selected for export.", "Error", JOptionPane.ERROR_MESSAGE );
                return;
            }
            if ( outputField.getText().trim().equals( "" ) ) {
                JOptionPane.showMessageDialog( null, "Output folder is not set yet.", "Error", JOptionPane.ERROR_MESSAGE );
                return;
            }
            outputDir = new File( outputField.getText() );
            // Only existence is checked here.
            if ( !outputDir.exists() ) {
                JOptionPane.showMessageDialog( null, "Output folder does not exist.", "Error", JOptionPane.ERROR_MESSAGE );
                return;
            }

            // empty or not?
            if ( deleteOutputCheck.isSelected() ) {
                // Only an explicit Yes goes on to clear the folder; No or closing the dialog cancels.
                if ( JOptionPane.showConfirmDialog( null, "All files in the output folder will be deleted. Do you really want to continue?", "Warning", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) {
                    return;
                }
                // Runs only after an explicit Yes, before any option is read.
                FileUtils.clearFolder( outputDir );
            } else {
                // ask for confirmation if the target folder is not empty
                if ( !confirmOutputFolder( outputDir ) ) {
                    return;
                }
            }

            // setup options
            final Exporter e = new Exporter();
            e.captions = captionsCheck.isSelected();
            e.filenames = filenameCheck.isSelected();
            e.comments = commentsCheck.isSelected();
            e.separateFiles = separateFilesCheck.isSelected();
            e.ratings = ratingsCheck.isSelected();
            e.albumIcons = albumIconCheck.isSelected();
            e.albumFiles = albumFilesCheck.isSelected();
            e.hierarchy = hierarchyRadio.isSelected();
            // Read even when the hierarchy mode is chosen and the combo is disabled.
            e.locale = (Locale) languageCombo.getSelectedItem();
            // The database is passed only in iPhoto 4 mode, and is null there too when no
            // iPhoto.db was found.
            e.setIPhotoDb( iPhoto4Check.isSelected() ? iPhotoDbFile : null );

            // save the selection of the keyword tree
            final Vector selectedIndices = new Vector();
            {
                final DefaultTreeModel model = (DefaultTreeModel) keywordTree.getModel();
                if ( ( model != null ) && ( model.getRoot() != null ) ) {
                    final TreeLabelNode root = (TreeLabelNode) model.getRoot();
                    for ( int i = 0 ; i < root.getChildCount() ; i++ ) {
                        final TreeLabelNode current = (TreeLabelNode) root.getChildAt( i );
                        if ( current.selected ) {
                            // What is stored is the node's count field, not its position among the
                            // children.
                            selectedIndices.add( Integer.valueOf( current.count ) );
                        }
                    }
                }
                if ( selectedIndices.size() > 0 ) {
                    final int[] indices = new int[ selectedIndices.size() ];
                    for ( int i = 0 ; i < indices.length ; i++ ) {
                        indices[ i ] = ( (Integer) selectedIndices.get( i ) ).intValue();
                    }
                    e.selectedIndices = indices;
                } else {
                    e.selectedIndices = null;
                }
            }

            // The Exporter reads the checked albums from albumTree itself.
            e.export( this, albumTree, outputDir );
        } else {
            // Reached when no AlbumData.xml was loaded or it has since been removed.
            JOptionPane.showMessageDialog( null, "'AlbumData.xml' was not found.", "Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Nothing changes when the chooser returns null or an existing regular file. A path that does
     * not exist is accepted here and rejected only at export.
     */
    private void chooseOutputFolder() {
        final File file = FileUtils.chooseFolder( "Select output folder", true );
        if ( ( file != null ) && !file.isFile() ) {
            outputField.setText( file.getAbsolutePath() );
        }
    }

    /**
     * Returns true without asking when the folder is empty, and otherwise only on an explicit Yes.
     */
    private static boolean confirmOutputFolder( final File folder ) {
        if ( !FileUtils.isEmptyFolder( folder ) ) {
            return ( JOptionPane.showConfirmDialog( null, "Output folder is not empty. Files will be overwritten if they exist already!!" + "\n" + "Use this folder anyway?", "Warning", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION );
        }
        return true;
    }

    /**
     * Looks only at direct entries of the input folder. The name match ignores case, so
     * albumdata.XML also counts, and the first match in listFiles order wins. listFiles can return
     * null on an I/O error, which the loop guard treats as no files. The result is true once the
     * file is found, even if parsing then fails.
     */
    private boolean loadAlbumData( final boolean noDialogs ) {
        final String inputDirText = inputField.getText();
        if ( !inputDirText.trim().equals( "" ) ) {
            final File inputDir = new File( inputDirText );
            if ( ( inputDir.exists() ) && ( inputDir.isDirectory() ) ) {
                final File[] allFiles = inputDir.listFiles();
                for ( int i = 0 ; ( allFiles != null ) && ( i < allFiles.length ) ; i++ ) {
                    if ( !allFiles[ i ].isDirectory() ) {
                        if ( allFiles[ i ].getName().toLowerCase().equals( "albumdata.xml" ) ) {
                            albumDataFile = allFiles[ i ];
                            parseAlbumData();
                            return true;
                        }
                    }
                }
            }
        }
        // The trees are left as they were, but the null file makes startExport refuse to run.
        albumDataFile = null;
        if ( !noDialogs ) {
            JOptionPane.showMessageDialog( null, "'AlbumData.xml' was not found.", "Error", JOptionPane.ERROR_MESSAGE );
        }
        return false;
    }

    /**
     * Reloads right away with dialogs enabled, so a folder without AlbumData.xml reports an error
     * at once.
     */
    private void chooseInputFolder() {
        final File file = FileUtils.chooseFolder( "Select 'iPhoto Library' folder", false );
        if ( ( file != null ) && !file.isFile() ) {
            inputField.setText( file.getAbsolutePath() );
            loadAlbumData( false );
        }
    }



}
