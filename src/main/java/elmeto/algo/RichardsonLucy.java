package elmeto.algo;

import elmeto.Parameters;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.gui.AbstractVerifier;
import toolbox.gui.LogSingleton;

/**
 * This class defines the Richardson-Lucy deconvolution algorithm.
 */
public class RichardsonLucy extends AbstractAlgorithm {

	/** Smallest reblurred value that the data is divided by; below it the ratio is 0. */
	static final float EPSILON = 1e-6f;

	private JPanel jPanel = null;
	private JLabel jLabelIterations = null;
	private JTextField jTextFieldIterations = null;

	// Iterations
	private int iterationsmin = 1;
	private int iterationsmax = 10000;
	private int iterationsdef = 10;
	private int iterations = iterationsdef;

	private MyVerifier verifier = new MyVerifier();

	/**
	 * The constructor sets up the Java panel storing the buttons with the parameters.
	 */
	public RichardsonLucy() {
		super();

		jPanel = new JPanel();
		jPanel.setLayout( gbLayout );
		jPanel.setName( "jPanelRichardsonLucy" );

		jLabelIterations = new JLabel( "Iterations: " );
		jTextFieldIterations = new JTextField();
		jTextFieldIterations.setInputVerifier( verifier );

		updateGUI();

		addTextFieldLine(jPanel, 0, 100, jLabelIterations, jTextFieldIterations, null );
	}

	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	@Override
	public String getName() {
		return "Richardson-Lucy";
	}

	@Override
	public void saveParameters(Properties properties) {
		properties.setProperty( getName() + "Iterations", "" + iterations );
	}

	@Override
	public void loadParameters(Properties properties) {
		String s = properties.getProperty( getName() + "Iterations", "" + iterations );
		iterations = Integer.parseInt( s );
	}

	@Override
	public void getParameters() {
		iterations = Integer.parseInt( jTextFieldIterations.getText() );
	}

	@Override
	public void updateGUI() {
		jTextFieldIterations.setText( "" + iterations );
	}

	@Override
	public void reset() {
		iterations = iterationsdef;
	}

	/**
	 * This method implements the Richardson-Lucy algorithm,
	 * x(k+1) = x(k) . H^T( g / (H x(k)) ), starting from g.
	 * 
	 * @param g is input blurred image, overwritten with the estimate
	 * @param h is input PSF
	 * @param x is input original image, used for SER computation
	 * @param parameters is minimization process parameters
	 * @return false in case of errors.
	 */
	@Override
	public boolean process(Signal g, Signal h, Signal x, Parameters parameters) {
		LogSingleton log = LogSingleton.getInstance();
		ToolboxFourier fftToolbox = new ToolboxFourier(g.N, parameters.useFFTW, parameters.wisdomFileName);

		Signal y = start(g, h, fftToolbox);

		for (int k = 1; k <= iterations; k++) {
			log.start("Richardson-Lucy iteration " + k, 0);
			ToolboxSignal.multiply(g, correction(g, y, h, fftToolbox));
			ToolboxSignal.clipBelow(g, 0);
			log.acknowledge(0);
			reportIteration(g, x, parameters, k, iterations);
		}
		return true;
	}

	/**
	 * Takes the PSF to its spectrum and g, the first estimate, to the spatial domain, non-negative.
	 * @return a copy of g, the data.
	 */
	static Signal start(Signal g, Signal h, ToolboxFourier fftToolbox) {
		LogSingleton log = LogSingleton.getInstance();
		log.start("FFT of PSF", 0);
		fftToolbox.forwardDFT(h);
		fftToolbox.inverseDFT(g);
		ToolboxSignal.clipBelow(g, 0);
		log.acknowledge(0);
		return (Signal) g.clone();
	}

	/**
	 * The multiplicative correction H^T( y / (H x) ).
	 */
	static Signal correction(Signal x, Signal y, Signal h, ToolboxFourier fftToolbox) {
		Signal ratio = filter(x, h, false, fftToolbox);
		ToolboxSignal.divideStable2(y, ratio, EPSILON);
		return filter(ratio, h, true, fftToolbox);
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			if (source == jTextFieldIterations) {
				return checkIntField(RichardsonLucy.this.getName(), jLabelIterations.getText(), jTextFieldIterations, iterationsmin, iterationsmax, iterationsdef, changeIt);
			} else return true;
		}
	}

}
