/*
 * Shows a modal dialog with a fixed, read-only text in a scroll pane above an OK button. The
 * constructor calls initialize, which builds the content pane through lazy getters. Each getter
 * creates its component once, keeps it in its field and returns that field on later calls. The
 * dialog listens to its own button, so actionPerformed is what closes it.
 */
package elmeto.gui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutDialog extends JDialog implements ActionListener {

	static final long serialVersionUID = 20090619L;
	private JPanel jContentPane = null;
	private JButton jButtonOk = null;
	private JTextArea jTextAreaAbout = null;
	private JScrollPane jScrollPane = null;

	/**
	 * Creates the dialog for the given owner frame
	 */
	public AboutDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * This method initializes this dialog
	 */
	private void initialize() {
		// The content pane must be set before pack, because pack sizes the dialog to the preferred
		// sizes of the components already added; packing first would give an empty, minimal
		// window.
		setContentPane(getJContentPane());
		//allways modal (deactivates the main window)
		setModal(true);
		setTitle("About...");
		pack();
		// A null argument centers the dialog on the screen rather than on the owner frame.
		setLocationRelativeTo(null);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// The scroll pane sits in the default cell and, with weight 1.0 and BOTH fill, takes
			// all extra space when the dialog is resized, while the button in row 1 keeps its
			// preferred size.
			GridBagConstraints gridBagConstraintsScrollPane = new GridBagConstraints();
			gridBagConstraintsScrollPane.fill = GridBagConstraints.BOTH;
			gridBagConstraintsScrollPane.weighty = 1.0;
			gridBagConstraintsScrollPane.insets = new Insets(10, 10, 10, 10);
			gridBagConstraintsScrollPane.weightx = 1.0;
			GridBagConstraints gridBagConstraintsButton = new GridBagConstraints();
			gridBagConstraintsButton.gridx = 0;
			gridBagConstraintsButton.insets = new Insets(5, 5, 5, 5);
			gridBagConstraintsButton.gridy = 1;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJScrollPane(), gridBagConstraintsScrollPane);
			jContentPane.add(getJButtonOk(), gridBagConstraintsButton);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jButtonOk
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText("OK");
			// The dialog itself handles the click; actionPerformed compares the event source with
			// this field.
			jButtonOk.addActionListener(this);
		}
		return jButtonOk;
	}

	/**
	 * This method initializes jTextAreaAbout
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextAreaAbout() {
		if (jTextAreaAbout == null) {
			jTextAreaAbout = new JTextArea();
			jTextAreaAbout.setEditable(false);
			jTextAreaAbout.setBackground(Color.white);
			jTextAreaAbout.setText("Deconvolution plugin developed by the Sample Vision Lab - Sample Institute - Switzerland\n"+
					"http://lab.example/\n\n" +
					"You'll be free to use this software for research purposes, but you should not \n" +
					"redistribute it without our consent.\n" +
					"In addition, we expect you to include a citation or acknowledgment whenever you present \n" +
					"or publish results that are based on it.");
			jTextAreaAbout.setMargin(new java.awt.Insets(10, 10, 10, 10));
		}
		return jTextAreaAbout;
	}

	/**
	 * Action event associated to this dialog
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Only the OK button registers this listener, and the source check keeps any other event
		// from closing the dialog.
		if (source == jButtonOk) {
			// dispose releases the window's native resources; the following gc call is only a
			// request to the JVM.
			dispose();
			//release memory
			System.gc();
		}
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTextAreaAbout());
		}
		return jScrollPane;
	}

}
