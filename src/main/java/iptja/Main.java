package iptja;

import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import app.export.ExporterFrame;

/**
 * Starts the exporter: shows the main window on the Swing thread.
 */
public final class Main {

    /** Holds the remembered input and output paths ("pathInput", "pathOutput"). */
    public static Preferences preferences = Preferences.userNodeForPackage( Main.class );

    public static void main( final String[] args ) {
        // The frame is built and shown on the Swing thread.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                new ExporterFrame().setVisible( true );
            }
        } );
    }
}
