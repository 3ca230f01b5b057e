/*
 * Shows an export's progress in two progress bars and a read-only log, and lets the user stop or
 * dismiss it. The constructor builds the layout, resets the shared error counter and disables OK
 * until the work ends. Cancel and the window's close button only set the exporter's
 * cancelRequested flag, so the export itself has to notice the request and stop. When work ends,
 * onFinished swaps the button states and appends a summary chosen from the cancelled flag and the
 * FileUtils error count. OK hides and disposes the dialog, then notifies the exporter through
 * dialogClosed.
 */
package app.export;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Dialog showing the progress and the output log of an export.
 */
public final class ExportDialog extends JDialog {
    /**
     * Read by cancel and closeDialog; it is assigned after buildUi, which is fine because no
     * listener can run before the constructor returns.
     */
    public Exporter exporter;

    /**
     * Set only by the Cancel button; closing the window requests cancellation without setting it,
     * so that path reports completion or errors rather than an abort.
     */
    public boolean cancelled = false;

    private JPanel contentPanel;

    private JPanel progressPanel;

    private JPanel albumPanel;

    private JComponent progressSeparator;

    private JLabel albumLabel;

    public JProgressBar albumBar;

    private JLabel currentAlbumLabel;

    public JProgressBar currentAlbumBar;

    private JPanel logPanel;

    private JComponent logSeparator;

    private JScrollPane logScroll;

    public JTextArea logArea;

    private JPanel buttonPanel;

    private JButton cancelButton;

    private JButton okButton;

    /**
     * Creates new form ExportDialog
     */
    public ExportDialog(final ExporterFrame frame, boolean modal, final Exporter exporter) {
        super(frame, modal);

        // Every component must exist before the constructor sets button states below, so this call
        // comes first.
        buildUi();

        this.exporter = exporter;
        // The window's close button never dismisses the dialog; the only way out is OK, once
        // onFinished has enabled it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Uses the captured constructor parameter rather than the field, so the result is
                // the same either way.
                exporter.cancelRequested = true;
            }
        });

        // OK stays disabled while the export runs, so the dialog cannot be closed mid-export from
        // the buttons.
        okButton.setEnabled(false);
        cancelButton.setEnabled(true);
        cancelled = false;
        // The counter is static and shared, so it is zeroed here to make onFinished read only the
        // errors counted since this dialog was created.
        FileUtils.errorCount = 0;
    }

    public final void onFinished() {
        okButton.setEnabled(true);
        cancelButton.setEnabled(false);
        // Cancellation takes precedence over errors: with cancelled true and 3 errors, the log
        // says aborted and no count is shown.
        if (cancelled) {
            logArea.append("\n\n*** Export aborted.\n ");
            // Moving the caret to the end scrolls the log so the appended summary is visible.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        } else if (FileUtils.errorCount > 0) {
            logArea.append("\n\n*** Export completed with " + FileUtils.errorCount + " error(s).\n ");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        } else {
            logArea.append("\n\n*** Export successfully completed.\n ");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }
    }

    /** Closes the dialog */
    private void closeDialog() {
        setVisible(false);
        dispose();

        // The exporter is notified only after the dialog is hidden and disposed.
        exporter.dialogClosed();
    }

    private void cancel() {
        // Stopping is cooperative; the Cancel button stays enabled until onFinished, so repeated
        // presses just set the same flags again.
        cancelled = true;
        exporter.cancelRequested = true;
    }

    private void buildUi() {
        DefaultComponentFactory fac = DefaultComponentFactory.getInstance();

        contentPanel = new JPanel();
        progressPanel = new JPanel();
        albumPanel = new JPanel();
        progressSeparator = fac.createSeparator("Progress");
        albumLabel = fac.createLabel("Albums");
        albumBar = new JProgressBar();
        currentAlbumLabel = fac.createLabel("Current album");
        currentAlbumBar = new JProgressBar();
        logPanel = new JPanel();
        logSeparator = fac.createSeparator("Output log");
        logScroll = new JScrollPane();
        logArea = new JTextArea();
        buttonPanel = new JPanel();
        cancelButton = new JButton();
        okButton = new JButton();
        CellConstraints cc = new CellConstraints();
        Container contentPane = getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPanel.setBorder(Borders.DIALOG_BORDER);
        // This preferred size is what pack() uses to size the dialog.
        contentPanel.setPreferredSize(new Dimension(700, 400));

        contentPanel.setLayout(new BorderLayout());
        // One growing column; the album block sits in row 1, a paragraph gap in row 2, and the log
        // in row 3, which fills and takes all extra height.
        progressPanel.setLayout(new FormLayout(
            ColumnSpec.decodeSpecs("default:grow"),
            new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.PARAGRAPH_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)
                }
            ));
        // Labels sit in column 1 and bars in column 3, which grows; rows 1, 3 and 5 hold the
        // separator and the two label/bar pairs, with line gaps between them.
        albumPanel.setLayout(new FormLayout(
            new ColumnSpec[] {
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)
                },
            new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                }
            ));
        // The separator spans all three columns so it runs above both labels and bars.
        albumPanel.add(progressSeparator, cc.xywh(1, 1, 3, 1));
        albumPanel.add(albumLabel, cc.xy(1, 3));
        albumPanel.add(albumBar, cc.xy(3, 3));
        albumPanel.add(currentAlbumLabel, cc.xy(1, 5));
        albumPanel.add(currentAlbumBar, cc.xy(3, 5));
        progressPanel.add(albumPanel, cc.xy(1, 1));
        logPanel.setLayout(new FormLayout(
            ColumnSpec.decodeSpecs("default:grow"),
            new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)
                }
            ));
        logPanel.add(logSeparator, cc.xy(1, 1));
        logArea.setEditable(false);
        logScroll.setViewportView(logArea);

        logPanel.add(logScroll, cc.xy(1, 3));
        progressPanel.add(logPanel, cc.xy(1, 3));
        contentPanel.add(progressPanel, BorderLayout.CENTER);
        buttonPanel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        // The leading glue column pushes both buttons to the right edge, with Cancel in column 2
        // and OK in column 4.
        buttonPanel.setLayout(new FormLayout(
            new ColumnSpec[] {
                FormFactory.GLUE_COLSPEC,
                FormFactory.BUTTON_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.BUTTON_COLSPEC
                },
            RowSpec.decodeSpecs("pref")
            ));
        cancelButton.setText("Cancel");

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                handleCancel(ExportDialog.this, evt);
            }
        });

        buttonPanel.add(cancelButton, cc.xy(2, 1));
        okButton.setText("OK");

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                handleOk(ExportDialog.this, evt);
            }
        });

        buttonPanel.add(okButton, cc.xy(4, 1));
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        contentPane.add(contentPanel, BorderLayout.CENTER);
        // The dialog is packed first so that centering on the owner uses its final size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Static entry points that take the dialog explicitly and forward to its private methods.
     */
    public static void handleCancel(ExportDialog dialog, ActionEvent e) {
        dialog.cancel();
    }

    public static void handleOk(ExportDialog dialog, ActionEvent e) {
        dialog.closeDialog();
    }
}
