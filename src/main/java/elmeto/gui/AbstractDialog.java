package elmeto.gui;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The dialog that DeconvolutionLab_ opens.
 */
public abstract class AbstractDialog extends JDialog {

	public AbstractDialog(Frame owner, String title) {
		super(owner, title, false);
	}

	/**
	 * Undoes whatever the dialog registered outside itself; called before it is disposed.
	 */
	public abstract void cleanup();
}
