import elmeto.gui.AbstractDialog;
import elmeto.gui.AdvancedDialog;

import ij.IJ;
import ij.gui.GUI;
import ij.plugin.PlugIn;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Implements the PlugIn interface of ImageJ.
 * It opens the AdvancedDialog GUI.
 */
public class DeconvolutionLab_ implements PlugIn {

public void run(String arg) {

    // Stops before any dialog is built when ImageJ is older than 1.35s.
    if (IJ.versionLessThan("1.35s")) return;

    // This is the GUI used by all algorithms.
    // A different JPanel is used for every particular implementation.

    final AbstractDialog dl = new AdvancedDialog();
    dl.pack();

    GUI.center(dl);

    // The AdvancedDialog is shown.
    dl.setVisible(true);

    // Overwrite the behavior when the window is closed.

    dl.addWindowListener(new WindowAdapter() {
        // Closing the window runs cleanup first, then disposes the dialog.
        public void windowClosing(WindowEvent e) {
            dl.cleanup();
            dl.dispose();
        }
    });
}
}
