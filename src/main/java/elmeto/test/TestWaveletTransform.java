/*
 * Runs a one-off wavelet round trip on a signal and reports on it, with its settings edited on a
 * Swing panel. process takes g into the domain produced by the Fourier toolbox, applies a wavelet
 * transform, shows the result as an image and logs a noise estimate. It then inverts both
 * transforms back into g, optionally writes the SER against a reference and optionally saves g.
 * The iterations and waveShape fields are shared by all steps: getParameters fills them from the
 * panel, loadParameters and saveParameters exchange them with Properties, and updateGUI pushes
 * them back to the panel.
 */
package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;

import ij.ImagePlus;

import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.SignalWavelet;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.ToolboxWavelet;
import toolbox.gui.AbstractVerifier;
import toolbox.gui.LogSingleton;

public class TestWaveletTransform extends AbstractAlgorithm {

	private JPanel jPanel = null;
	private JLabel jLabelIterations = null;
	private JTextField jTextFieldIterations = null;
	private JLabel jLabelUnit = null;

	private JLabel jLabelWaveShape = null;
	private JComboBox jComboBoxWaveShape = null;
	
	
	/**
	 * process reads these two fields at call time, so getParameters must run first for panel edits
	 * to take effect.
	 */
	private int iterations = 1;
	private int waveShape = 0;
	
	/**
	 * Inclusive-looking bounds handed to the verifier for the iterations field, so the panel
	 * accepts 0 to 100.
	 */
	private int MIN_ITERATIONS = 0;
	private int MAX_ITERATIONS = 100;
	
	
	/**
	 * Replaced with a new writer on every process call that computes SER.
	 */
	MatlabWriter serWriter = null;	
	

	private MyVerifier verifier = new MyVerifier();

	public TestWaveletTransform() {
		super();	
		jPanel = new JPanel();
		jPanel.setLayout(gbLayout);
		jPanel.setName("jPanelWaveletTransformTest");

		jTextFieldIterations = new JTextField();
		jLabelIterations = new JLabel();
		jLabelUnit = new JLabel();
		
		jLabelWaveShape = new JLabel();
		jComboBoxWaveShape = new JComboBox();

		jLabelIterations.setText("Iterations:");
		jLabelUnit.setText("");
		jTextFieldIterations.setText("" + iterations);
		jTextFieldIterations.setInputVerifier(verifier);

		jLabelWaveShape.setText("Wavelet Family: ");
		// waveShape stores the selected index, so with this order 0 is Fractional Splines and 4 is
		// Daubechies p=6; reordering items changes what a saved value selects.
		jComboBoxWaveShape.addItem("Fractional Splines");
		jComboBoxWaveShape.addItem("Haar");
		jComboBoxWaveShape.addItem("Daubechies p=2");
		jComboBoxWaveShape.addItem("Daubechies p=4");
		jComboBoxWaveShape.addItem("Daubechies p=6");		
		
		addTextFieldLine(jPanel, 0, 0.0, jLabelIterations, jTextFieldIterations, jLabelUnit);
		addTextFieldLine(jPanel, 1, 100.0, jLabelWaveShape, jComboBoxWaveShape, jLabelUnit);
		
	}

	public JPanel getJPanel() {
		return jPanel;
	}

	public String getName() {
		return "Wavelet Transform Test";
	}
	
	public boolean process(
			 Signal g,
			 Signal h,
			 Signal reference,
			 Parameters parameters) {
		
			LogSingleton log = LogSingleton.getInstance();
					
			// ATTENTION:  FFTs are involved here, so you want to initialize them:
			ToolboxFourier fftToolbox = new ToolboxFourier(g.N, parameters.useFFTW, parameters.wisdomFileName);
					
			log.start("fft of image", 0);		
			// g is changed by this call and then handed to the wavelet steps, so this must come
			// before the transform.
			fftToolbox.forwardDFT(g);
			log.acknowledge(0);
			log.setProgressLength(10);
			
			SignalWavelet wTransform = new SignalWavelet(g.N, iterations);
			log.appendWithTime("Space for wavelet transform is allocated.", 0);
			ToolboxWavelet wToolbox = new ToolboxWavelet(wTransform, waveShape, parameters.useFFTW, parameters.wisdomFileName);
			log.appendWithTime("FFTs are initialized.", 0);
			// Wavelet transform and image retrieval:
			wToolbox.transform(g, wTransform, iterations);			
			log.appendWithTime("Wavelet transform performed.", 0);
			ImagePlus res = wToolbox.getImage(wTransform, "Wavelet Transform");
			res.show();
			log.appendWithTime("Image retrieved.", 0);
			// Noise estimation:
			float sigma = wToolbox.estimateSigma(wTransform);
			log.appendWithTime("Noise estimated. Sigma= " + sigma, 0);
			
			// Writes the reconstruction back into g, which the inverse DFT below then turns back,
			// so later SER and saving see the round-tripped signal.
			wToolbox.transformInverse(wTransform, g);
			log.appendWithTime("Inverse transform done.", 0);
			
			log.start("inverse fft of image", 0);
			fftToolbox.inverseDFT(g);
			log.acknowledge(0);
			log.setProgressLength(80);
	
	
	// Skipped when no reference is given; otherwise one array holding a single SER value is
	// written per call.
	if (reference != null && parameters.useSER){		
		log.start("Calculating and saving SER", 0);
		serWriter = new MatlabWriter(parameters.nameSERFolder, "WaveTest");
		serWriter.openFile();
		serWriter.newArray("serWaveletTest");
		float ser = ToolboxSignal.calculateSER(g, reference);
		serWriter.addValue(ser);
		serWriter.closeFile();
		log.acknowledge(0);
		log.append("SER after wavelet transform: " + ser + "dB.", 1);
		}
	
	if (parameters.useVideo){			
		log.start("Saving PostWavelet.tiff", 1);			
		ToolboxSignal.save(g, parameters.nameVideoFolder, "PostWavelet");			
		log.acknowledge(1);			
	}
	
	// Returns true on every path that does not throw.
	return true;
	}
	
	public void saveParameters(Properties properties) {
		properties.setProperty("WaveTestIterations", "" + iterations);
		properties.setProperty("WaveTestWaveShape", "" + waveShape);
	}

	/**
	 * A missing key keeps the current value; a non-integer value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void loadParameters(Properties properties) {
		String s = properties.getProperty("WaveTestIterations", "" + iterations);
		iterations = Integer.parseInt(s);
		s = properties.getProperty("WaveTestWaveShape", "" + waveShape);
		waveShape = Integer.parseInt(s);
	}

	public void getParameters() {
		// Integer.parseInt throws on text that is not an integer.
		iterations = Integer.parseInt(jTextFieldIterations.getText());
		waveShape = jComboBoxWaveShape.getSelectedIndex();
	}

	public void updateGUI() {
		jTextFieldIterations.setText("" + iterations);
		// JComboBox throws IllegalArgumentException for a waveShape below -1 or of 5 or more, for
		// example one loaded from Properties.
		jComboBoxWaveShape.setSelectedIndex(waveShape);
	}

	/**
	 * Only the fields change; the panel keeps showing old values until updateGUI runs.
	 */
	public void reset() {
		iterations = 1;
		waveShape = 0;
	}

	class MyVerifier extends AbstractVerifier {
		/**
		 * Only the iterations field is range-checked; every other component passes.
		 */
		protected boolean checkField( JComponent input, boolean changeIt) {		
			if (input == jTextFieldIterations)
				return checkIntField(TestWaveletTransform.this.getName(), jLabelIterations.getText(),
						jTextFieldIterations, MIN_ITERATIONS, MAX_ITERATIONS, 1, changeIt);
			else return true;	
		}		
	}
}
