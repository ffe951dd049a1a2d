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
 * This class defines the Landweber deconvolution algorithm.
 */
public class Landweber extends AbstractAlgorithm {

	private JPanel jPanel = null;
	private JLabel jLabelIterations = null;
	private JTextField jTextFieldIterations = null;
	private JLabel jLabelGamma = null;
	private JTextField jTextFieldGamma = null;

	// Iterations
	private int iterationsmin = 1;
	private int iterationsmax = 10000;
	private int iterationsdef = 50;
	private int iterations = iterationsdef;
	// Step
	private float gammamin = 0;
	private float gammamax = 2;
	private float gammadef = 1.0f;
	private float gamma = gammadef;

	private MyVerifier verifier = new MyVerifier();

	/**
	 * The constructor sets up the Java panel storing the buttons with the parameters.
	 */
	public Landweber() {
		super();

		jPanel = new JPanel();
		jPanel.setLayout( gbLayout );
		jPanel.setName( "jPanelLandweber" );

		jLabelIterations = new JLabel( "Iterations: " );
		jTextFieldIterations = new JTextField();
		jTextFieldIterations.setInputVerifier( verifier );
		jLabelGamma = new JLabel( "Step (gamma): " );
		jTextFieldGamma = new JTextField();
		jTextFieldGamma.setInputVerifier( verifier );

		updateGUI();

		addTextFieldLine(jPanel, 0, 0, jLabelIterations, jTextFieldIterations, null );
		addTextFieldLine(jPanel, 1, 100, jLabelGamma, jTextFieldGamma, null );
	}

	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	@Override
	public String getName() {
		return "Landweber";
	}

	@Override
	public void saveParameters(Properties properties) {
		properties.setProperty( getName() + "Iterations", "" + iterations );
		properties.setProperty( getName() + "Gamma", "" + gamma );
	}

	@Override
	public void loadParameters(Properties properties) {
		String s = properties.getProperty( getName() + "Iterations", "" + iterations );
		iterations = Integer.parseInt( s );
		s = properties.getProperty( getName() + "Gamma", "" + gamma );
		gamma = Float.parseFloat( s );
	}

	@Override
	public void getParameters() {
		iterations = Integer.parseInt( jTextFieldIterations.getText() );
		gamma = Float.parseFloat( jTextFieldGamma.getText() );
	}

	@Override
	public void updateGUI() {
		jTextFieldIterations.setText( "" + iterations );
		jTextFieldGamma.setText( "" + gamma );
	}

	@Override
	public void reset() {
		iterations = iterationsdef;
		gamma = gammadef;
	}

	/**
	 * This method implements the Landweber algorithm,
	 * x(k+1) = x(k) + gamma H^T( g - H x(k) ), non-negative.
	 * 
	 * @param g is input blurred image, overwritten with the estimate
	 * @param h is input PSF
	 * @param x is input original image, used for SER computation
	 * @param parameters is minimization process parameters
	 * @return false in case of errors.
	 */
	@Override
	public boolean process(Signal g, Signal h, Signal x, Parameters parameters) {
		return iterate(this, g, h, x, parameters, iterations, gamma, 0);
	}

	/**
	 * x(k+1) = x(k) + gamma ( H^T g - (H^T H + lambda L^T L) x(k) ) from x(0) = g, with the
	 * non-negativity constraint; L is the Laplacian.
	 */
	static boolean iterate(AbstractAlgorithm algorithm, Signal g, Signal h, Signal x,
			Parameters parameters, int iterations, float gamma, float lambda) {
		LogSingleton log = LogSingleton.getInstance();
		ToolboxFourier fftToolbox = new ToolboxFourier(g.N, parameters.useFFTW, parameters.wisdomFileName);

		log.start("FFT of PSF", 0);
		fftToolbox.forwardDFT(h);
		fftToolbox.inverseDFT(g);
		Signal htg = filter(g, h, true, fftToolbox);
		// the spectrum of H^T H + lambda L^T L
		Signal a = (Signal) h.clone();
		ToolboxSignal.module2(a);
		ToolboxSignal.addLaplacianSquare2D3D(a, lambda);
		log.acknowledge(0);

		for (int k = 1; k <= iterations; k++) {
			log.start(algorithm.getName() + " iteration " + k, 0);
			Signal step = filter(g, a, false, fftToolbox);
			ToolboxSignal.subtract(step, htg);
			ToolboxSignal.multiplyConstant(step, -gamma);
			ToolboxSignal.add(g, step);
			ToolboxSignal.minConstraint(g, 0, false, fftToolbox);
			log.acknowledge(0);
			algorithm.reportIteration(g, x, parameters, k, iterations);
		}
		return true;
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			if (source == jTextFieldIterations) {
				return checkIntField(Landweber.this.getName(), jLabelIterations.getText(), jTextFieldIterations, iterationsmin, iterationsmax, iterationsdef, changeIt);
			} if (source == jTextFieldGamma) {
				return checkFloatField(Landweber.this.getName(), jLabelGamma.getText(), jTextFieldGamma, gammamin, gammamax, gammadef, changeIt);
			} else return true;
		}
	}

}
