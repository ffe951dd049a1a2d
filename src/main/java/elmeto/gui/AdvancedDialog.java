/*
 * Builds the modeless plug-in dialog: general controls keyed by the names of Parameters' public
 * fields, one card panel per algorithm, the log with its progress bar, and the buttons. Values
 * move between the controls and the shared Parameters object by reflection, in readControls and
 * updateControls. Run reads the controls and the active algorithm's panel, then hands both to a
 * ThreadDeconvolution. Save and Load store the general fields and every algorithm's keys in one
 * XML Properties file. An image listener keeps the PSF and ground-truth lists current, and a timer
 * polls the logged progress; cleanup undoes both.
 */
package elmeto.gui;

import elmeto.Parameters;
import elmeto.ThreadDeconvolution;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.Landweber;
import elmeto.algo.PSFModel;
import elmeto.algo.RegularizedInverseFiltering;
import elmeto.algo.RichardsonLucy;
import elmeto.algo.RichardsonLucyTV;
import elmeto.algo.TikhonovMiller;
import elmeto.deprecated.SureLambdaEstimation;
import elmeto.test.FFTBenchmark;
import elmeto.test.TestForWaRD;
import elmeto.test.TestForWaRDTest;
import elmeto.test.TestInverseEpsilon;
import elmeto.test.TestLambdaEstimation;
import elmeto.test.TestLandweber;
import elmeto.test.TestRLS;
import elmeto.test.TestRichardsonLucy;
import elmeto.test.TestRichardsonLucyTV;
import elmeto.test.TestRiskEstimation;
import elmeto.test.TestSigmaEstimation;
import elmeto.test.TestTikhonov;
import elmeto.test.TestWaveletTransform;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import toolbox.gui.AbstractVerifier;
import toolbox.gui.LogSingleton;

/**
 * The dialog of the plug-in: the algorithms with their panels, a control for every field of
 * Parameters, the log, and the Run, Load, Save, Reset and About buttons.
 */
@SuppressWarnings("serial")
public class AdvancedDialog extends AbstractDialog implements ActionListener, ImageListener {

	/**
	 * The Run button's label; ThreadDeconvolution receives it with the button, whose label reads
	 * "Running..." while a run is started.
	 */
	private static final String RUN_TEXT = "Run";

	/**
	 * The single Parameters object filled from the controls, written by Save, set by Load and
	 * passed to each run.
	 */
	private Parameters parameters = new Parameters();

	/**
	 * The constructor adds the algorithms to the combo box in this order, so a combo index is an
	 * index into this array; getAlgorithm relies on that, and updateImageLists uses the first
	 * entry to fill the image lists.
	 */
	private AbstractAlgorithm[] algorithms = {new Convolution(), new RichardsonLucy(),
			new RichardsonLucyTV(), new Landweber(), new TikhonovMiller(),
			new RegularizedInverseFiltering(), new PSFModel(), new TestRichardsonLucy(),
			new TestRichardsonLucyTV(), new TestLandweber(), new TestTikhonov(), new TestRLS(),
			new TestLambdaEstimation(), new TestRiskEstimation(), new TestSigmaEstimation(),
			new TestInverseEpsilon(), new TestWaveletTransform(), new TestForWaRD(),
			new TestForWaRDTest(), new FFTBenchmark(), new SureLambdaEstimation()};

	/** The control of every field of Parameters, under the field's name. */
	private Map<String, JComponent> controls = new HashMap<String, JComponent>();

	private JPanel jPanelGeneral = new JPanel(new GridBagLayout());
	/**
	 * The cards are named by getName(), so showing a card by the algorithm's name brings up its
	 * panel.
	 */
	private JPanel jPanelAlgorithm = new JPanel(new CardLayout());
	private JComboBox jComboBoxAlgorithm = new JComboBox();
	private JComboBox jComboBoxPSF = new JComboBox();
	private JComboBox jComboBoxSER = new JComboBox();
	private JTextField jTextFieldBackground = new JTextField();
	private JTextField jTextFieldPercentWindowing = new JTextField();
	private JTextField jTextFieldPercentBorder = new JTextField();
	private JProgressBar jProgressBar = new JProgressBar(0, 100);
	private JButton jButtonRun = new JButton(RUN_TEXT);
	private JButton jButtonLoad = new JButton("Load...");
	private JButton jButtonSave = new JButton("Save...");
	private JButton jButtonReset = new JButton("Reset");
	private JButton jButtonAbout = new JButton("About");
	/**
	 * The next free grid row of jPanelGeneral; each addControl call takes one.
	 */
	private int row = 0;

	/** The progress bar follows the progress that the algorithms log. */
	private Timer progressTimer = new Timer(200, new ActionListener() {
		// Every 200 ms the bar shows the progress the algorithms last logged, e.g. 30, 50, 70 in
		// RegularizedInverseFiltering, on a 0 to 100 scale.
		public void actionPerformed(ActionEvent e) {
			jProgressBar.setValue(LogSingleton.getInstance().getProgressLength());
		}
	});

	private MyVerifier verifier = new MyVerifier();

	public AdvancedDialog() {
		super(IJ.getInstance(), "DeconvolutionLab");

		for (AbstractAlgorithm algorithm : algorithms) {
			jComboBoxAlgorithm.addItem(algorithm.getName());
			jPanelAlgorithm.add(algorithm.getJPanel(), algorithm.getName());
		}
		// Adding the first item to an empty combo box selects it and fires an action event, so the
		// listener is attached after the loop.
		jComboBoxAlgorithm.addActionListener(this);

		// Each key must name a public field of Parameters, or field() throws at the first read or
		// update. The control's type decides the conversion: a check box gives a boolean, a text
		// field is parsed by the field's type, and a combo box gives its index for int fields or
		// its item's text otherwise.
		addControl("nameActiveAlgo", "Algorithm: ", jComboBoxAlgorithm);
		addControl("namePSF", "PSF: ", jComboBoxPSF);
		addControl("useSER", null, new JCheckBox("Compare with ground truth (SER)"));
		addControl("nameSER", "Ground truth: ", jComboBoxSER);
		addControl("useTest", null, new JCheckBox("Process the selection only"));
		addControl("useFFTW", null, new JCheckBox("Use FFTW"));
		addControl("normalizePSF", null, new JCheckBox("Normalize PSF"));
		addControl("recenterPSF", null, new JCheckBox("Recenter PSF"));
		addControl("subtractBackground", null, new JCheckBox("Subtract background"));
		addControl("estimateBackground", null, new JCheckBox("Estimate background"));
		addControl("background", "Background: ", jTextFieldBackground);
		addControl("useWindowing", null, new JCheckBox("Windowing"));
		addControl("percentWindowing", "Windowing fraction: ", jTextFieldPercentWindowing);
		addControl("weightBorderFunction", "Window function: ",
				new JComboBox(new String[] {"Zero", "Raised cosine", "Half zero, half taper"}));
		addControl("useAddBorders", null, new JCheckBox("Add borders"));
		addControl("percentBorder", "Border fraction: ", jTextFieldPercentBorder);
		addControl("useVideo", null, new JCheckBox("Save video frames"));
		addControl("useBatch", null, new JCheckBox("Batch mode"));
		addControl("nameSERFolder", "SER folder: ", new JTextField(20));
		addControl("nameVideoFolder", "Video folder: ", new JTextField(20));
		addControl("wisdomFileName", "FFTW wisdom file: ", new JTextField(20));
		addControl("nameBatchInputFolder", "Batch input folder: ", new JTextField(20));
		addControl("nameBatchOutputFolder", "Batch output folder: ", new JTextField(20));
		addControl("logPriorityLevel", "Log level: ",
				new JComboBox(new String[] {"0: all steps", "1: main steps", "2: results"}));
		// Only these three numeric fields are range checked; the other text fields are taken as
		// typed.
		jTextFieldBackground.setInputVerifier(verifier);
		jTextFieldPercentWindowing.setInputVerifier(verifier);
		jTextFieldPercentBorder.setInputVerifier(verifier);

		JPanel jPanelButtons = new JPanel();
		for (JButton button : new JButton[] {jButtonRun, jButtonLoad, jButtonSave, jButtonReset, jButtonAbout}) {
			button.addActionListener(this);
			jPanelButtons.add(button);
		}
		JScrollPane jScrollPaneLog = new JScrollPane(LogSingleton.getInstance().getJTextArea());
		jScrollPaneLog.setPreferredSize(new java.awt.Dimension(400, 150));
		JPanel jPanelLog = new JPanel(new BorderLayout());
		jPanelLog.add(jScrollPaneLog, BorderLayout.CENTER);
		jPanelLog.add(jProgressBar, BorderLayout.NORTH);
		jPanelLog.add(jPanelButtons, BorderLayout.SOUTH);

		getContentPane().add(jPanelGeneral, BorderLayout.WEST);
		getContentPane().add(jPanelAlgorithm, BorderLayout.CENTER);
		getContentPane().add(jPanelLog, BorderLayout.SOUTH);

		// The image lists are filled before updateControls, so the stored PSF and ground-truth
		// titles can be selected in them.
		updateImageLists();
		updateControls();
		// The listener and the timer stay active until cleanup removes the listener and stops the
		// timer.
		ImagePlus.addImageListener(this);
		progressTimer.start();
	}

	/**
	 * Adds a line with the label and the control of the field of Parameters.
	 */
	private void addControl(String field, String label, JComponent control) {
		controls.put(field, control);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = row++;
		constraints.insets = new Insets(2, 5, 2, 5);
		constraints.anchor = GridBagConstraints.WEST;
		// Without a label, column 0 stays empty and the control still goes to column 1.
		if (label != null)
			jPanelGeneral.add(new JLabel(label), constraints);
		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		jPanelGeneral.add(control, constraints);
	}

	/**
	 * The active algorithm, the one chosen by name.
	 */
	public AbstractAlgorithm getAlgorithm() {
		return algorithms[jComboBoxAlgorithm.getSelectedIndex()];
	}

	/**
	 * The field of Parameters under the control's name.
	 */
	private Field field(String name) {
		try {
			// getField finds public fields only; a wrong name becomes an unchecked
			// IllegalStateException.
			return Parameters.class.getField(name);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Controls --> parameters.
	 */
	private void readControls() {
		try {
			for (Map.Entry<String, JComponent> entry : controls.entrySet()) {
				Field field = field(entry.getKey());
				JComponent control = entry.getValue();
				// An empty combo box stores the text "null", since "" + null is "null".
				if (control instanceof JCheckBox)
					field.setBoolean(parameters, ((JCheckBox) control).isSelected());
				else if (control instanceof JTextField)
					setField(field, ((JTextField) control).getText());
				else if (field.getType() == int.class)
					field.setInt(parameters, ((JComboBox) control).getSelectedIndex());
				else
					field.set(parameters, "" + ((JComboBox) control).getSelectedItem());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parameters --> controls.
	 */
	private void updateControls() {
		try {
			for (Map.Entry<String, JComponent> entry : controls.entrySet()) {
				// Primitive fields come back boxed, so a checkbox field must be boolean for the
				// Boolean cast to succeed.
				Object value = field(entry.getKey()).get(parameters);
				JComponent control = entry.getValue();
				if (control instanceof JCheckBox)
					((JCheckBox) control).setSelected((Boolean) value);
				else if (control instanceof JTextField)
					((JTextField) control).setText("" + value);
				else if (value instanceof Integer)
					((JComboBox) control).setSelectedIndex((Integer) value);
				else
					((JComboBox) control).setSelectedItem(value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets a field of Parameters from its text form.
	 */
	private void setField(Field field, String value) throws IllegalAccessException {
		// Any text other than "true" (any case) sets false, while bad int or float text throws
		// NumberFormatException.
		if (field.getType() == boolean.class)
			field.setBoolean(parameters, Boolean.parseBoolean(value));
		else if (field.getType() == int.class)
			field.setInt(parameters, Integer.parseInt(value));
		else if (field.getType() == float.class)
			field.setFloat(parameters, Float.parseFloat(value));
		else
			field.set(parameters, value);
	}

	/**
	 * Lists the titles of the open images as PSF and ground-truth choices, keeping the choices.
	 */
	private void updateImageLists() {
		for (JComboBox comboBox : new JComboBox[] {jComboBoxPSF, jComboBoxSER}) {
			// The choice is read before algorithms[0].setImageList relists the titles and is
			// selected again afterwards; a title no longer listed leaves the box's new selection
			// in place.
			Object selected = comboBox.getSelectedItem();
			algorithms[0].setImageList(comboBox);
			comboBox.setSelectedItem(selected);
		}
	}

	/**
	 * Saves the general and every algorithm's parameters to an XML file.
	 */
	public void save(File file) throws IOException {
		// The controls and every algorithm panel are read first, so the file holds what is shown,
		// not what was last run.
		readControls();
		Properties properties = new Properties();
		try {
			for (Field field : Parameters.class.getFields())
				properties.setProperty(field.getName(), "" + field.get(parameters));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		for (AbstractAlgorithm algorithm : algorithms) {
			algorithm.getParameters();
			algorithm.saveParameters(properties);
		}
		// The stream is closed even when storeToXML throws.
		OutputStream out = new FileOutputStream(file);
		try {
			properties.storeToXML(out, "DeconvolutionLab");
		} finally {
			out.close();
		}
	}

	/**
	 * Loads the general and every algorithm's parameters from an XML file.
	 */
	public void load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.loadFromXML(in);
		} finally {
			in.close();
		}
		// Only keys present in the file are applied; other fields keep their values, and
		// algorithms fall back to their current values the same way.
		try {
			for (Field field : Parameters.class.getFields())
				if (properties.getProperty(field.getName()) != null)
					setField(field, properties.getProperty(field.getName()));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		for (AbstractAlgorithm algorithm : algorithms) {
			algorithm.loadParameters(properties);
			algorithm.updateGUI();
		}
		// The panels and the general controls are refreshed last, after every value has been set.
		updateControls();
	}

	/**
	 * Restores every default.
	 */
	public void reset() {
		// Restores the defaults of Parameters and of every algorithm, then makes their panels and
		// the general controls show them.
		parameters.reset();
		for (AbstractAlgorithm algorithm : algorithms) {
			algorithm.reset();
			algorithm.updateGUI();
		}
		updateControls();
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// The active algorithm's name is stored and its card is shown under the same name.
		if (source == jComboBoxAlgorithm) {
			parameters.nameActiveAlgo = getAlgorithm().getName();
			((CardLayout) jPanelAlgorithm.getLayout()).show(jPanelAlgorithm, parameters.nameActiveAlgo);
		} else if (source == jButtonRun) {
			// The controls are read before the thread starts; invalid text in a field makes the
			// parse throw and no run starts.
			readControls();
			getAlgorithm().getParameters();
			LogSingleton.getInstance().activePriorityLevel = parameters.logPriorityLevel;
			jButtonRun.setText("Running...");
			new ThreadDeconvolution(getAlgorithm(), parameters, jButtonRun, RUN_TEXT).start();
		} else if (source == jButtonReset) {
			reset();
		} else if (source == jButtonAbout) {
			new AboutDialog(IJ.getInstance()).setVisible(true);
		} else {
			// The chooser opens in the directory that parameters.getDirectory() returns.
			JFileChooser chooser = new JFileChooser(parameters.getDirectory());
			try {
				if (source == jButtonSave && chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
					save(chooser.getSelectedFile());
				else if (source == jButtonLoad && chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					load(chooser.getSelectedFile());
			} catch (IOException exception) {
				// The message says which of save or load failed and gives the exception's text.
				IJ.error("The parameters could not be " + (source == jButtonSave ? "saved" : "loaded")
						+ ":\n" + exception.getMessage());
			}
		}
	}

	public void imageOpened(ImagePlus imp) {
		// The lists are rebuilt later on the Swing event thread, so the combo boxes are changed
		// only there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateImageLists();
			}
		});
	}

	public void imageClosed(ImagePlus imp) {
		// Closing an image refreshes the lists the same way as opening one.
		imageOpened(imp);
	}

	/**
	 * Changes to an image's content do not affect the lists of titles.
	 */
	public void imageUpdated(ImagePlus imp) {
	}

	@Override
	public void cleanup() {
		// Undoes the registrations made in the constructor; otherwise the listener and the timer
		// would outlive the dialog.
		ImagePlus.removeImageListener(this);
		progressTimer.stop();
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			if (source == jTextFieldBackground) {
				// Background accepts 0 to 1000000 with default 0; both fractions accept 0 to 1
				// with default 0.1.
				return checkFloatField(getTitle(), "Background", jTextFieldBackground, 0, 1000000, 0, changeIt);
			} if (source == jTextFieldPercentWindowing) {
				return checkFloatField(getTitle(), "Windowing fraction", jTextFieldPercentWindowing, 0, 1, 0.1f, changeIt);
			} if (source == jTextFieldPercentBorder) {
				return checkFloatField(getTitle(), "Border fraction", jTextFieldPercentBorder, 0, 1, 0.1f, changeIt);
			} else return true;
		}
	}
}
