/*
 * Deconvolves an image in one pass with a regularized inverse filter applied in the frequency
 * domain. process takes the data and the PSF to their spectra and scales the data by 1 / gain. It
 * then takes the noise deviation and the regularization weight either from the panel or from
 * estimates computed from the data, filters, and returns to the spatial domain. The Swing panel,
 * MyVerifier and the two check boxes keep the typed values within range and disable the fields
 * whose values are estimated. The same values are saved to and loaded from Properties under keys
 * prefixed by getName().
 */
package elmeto.algo;

import elmeto.Parameters;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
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
 * This class defines the regularized inverse filtering algorithm, with the estimation of the
 * regularization weight and of the noise.
 */
public class RegularizedInverseFiltering extends AbstractAlgorithm implements ItemListener {

	/** Smallest denominator of the filter; below it the spectrum is set to 0. */
	private static final float EPSILON = 1e-12f;

	private JPanel jPanel = null;
	private JCheckBox jCheckBoxRegParamEst = null;
	private JLabel jLabelLambda = null;
	private JTextField jTextFieldLambda = null;
	private JCheckBox jCheckBoxNoiseParamEst = null;
	private JLabel jLabelSigma = null;
	private JTextField jTextFieldSigma = null;
	private JLabel jLabelGamma = null;
	private JTextField jTextFieldGamma = null;

	// Regularization
	private boolean regParamEstDef = true;
	/**
	 * The range and default of lambda that MyVerifier applies to the lambda field.
	 */
	private float lambdamin = 0;
	private float lambdamax = 1000;
	private float lambdadef = 0.001f;
	/**
	 * When true, process ignores lambda and uses RiskEstimation's estimate; updateGUI and
	 * itemStateChanged then disable the lambda field.
	 */
	public boolean regParamEst = regParamEstDef;
	public float lambda = lambdadef;
	// Noise
	private boolean noiseParamEstDef = true;
	private float sigmamin = 0;
	private float sigmamax = 10000;
	private float sigmadef = 1.0f;
	/**
	 * When true, process ignores sigma and estimates the deviation from the scaled spectrum
	 * instead.
	 */
	public boolean noiseParamEst = noiseParamEstDef;
	public float sigma = sigmadef;
	// Gain
	private float gammamin = 1e-6f;
	private float gammamax = 65535;
	private float gammadef = 1.0f;
	/**
	 * process divides both the spectrum and the typed sigma by gamma; the verifier's lower bound
	 * of 1e-6 keeps typed gains above zero.
	 */
	public float gamma = gammadef;

	/**
	 * One verifier is shared by the three text fields; checkField tells them apart by identity.
	 */
	private MyVerifier verifier = new MyVerifier();

	/**
	 * The constructor sets up the Java panel storing the buttons with the parameters.
	 */
	public RegularizedInverseFiltering() {
		super();

		jPanel = new JPanel();
		jPanel.setLayout( gbLayout );
		jPanel.setName( "jPanelRegularizedInverseFiltering" );

		jCheckBoxRegParamEst = new JCheckBox( "Estimate lambda" );
		jCheckBoxRegParamEst.addItemListener( this );
		jLabelLambda = new JLabel( "Regularization (lambda): " );
		jTextFieldLambda = new JTextField();
		jTextFieldLambda.setInputVerifier( verifier );

		jCheckBoxNoiseParamEst = new JCheckBox( "Estimate noise" );
		jCheckBoxNoiseParamEst.addItemListener( this );
		jLabelSigma = new JLabel( "Standard deviation: " );
		jTextFieldSigma = new JTextField();
		jTextFieldSigma.setInputVerifier( verifier );

		jLabelGamma = new JLabel( "Gain: " );
		jTextFieldGamma = new JTextField();
		jTextFieldGamma.setInputVerifier( verifier );

		// Gives the fields their text and enabled state from the current values before they are
		// laid out.
		updateGUI();

		// Rows 0 and 1 each hold a check box with its label and field, and row 2 holds the gain.
		addCheckBoxLine(jPanel, 0, 0, jCheckBoxRegParamEst, jLabelLambda, jTextFieldLambda );
		addCheckBoxLine(jPanel, 1, 0, jCheckBoxNoiseParamEst, jLabelSigma, jTextFieldSigma );
		addTextFieldLine(jPanel, 2, 100, jLabelGamma, jTextFieldGamma, null );
	}

	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	@Override
	public String getName() {
		return "Regularized Inverse Filtering";
	}

	@Override
	public void saveParameters(Properties properties) {
		// Keys join the display name and the parameter, e.g. "Regularized Inverse
		// FilteringLambda".
		properties.setProperty( getName() + "RegParamEst", "" + regParamEst );
		properties.setProperty( getName() + "Lambda", "" + lambda );
		properties.setProperty( getName() + "NoiseParamEst", "" + noiseParamEst );
		properties.setProperty( getName() + "Sigma", "" + sigma );
		properties.setProperty( getName() + "Gamma", "" + gamma );
	}

	@Override
	public void loadParameters(Properties properties) {
		// A missing key falls back to the current value; malformed text makes parseBoolean return
		// false and parseFloat throw.
		String s = properties.getProperty( getName() + "RegParamEst", "" + regParamEst );
		regParamEst = Boolean.parseBoolean( s );
		s = properties.getProperty( getName() + "Lambda", "" + lambda );
		lambda = Float.parseFloat( s );
		s = properties.getProperty( getName() + "NoiseParamEst", "" + noiseParamEst );
		noiseParamEst = Boolean.parseBoolean( s );
		s = properties.getProperty( getName() + "Sigma", "" + sigma );
		sigma = Float.parseFloat( s );
		s = properties.getProperty( getName() + "Gamma", "" + gamma );
		gamma = Float.parseFloat( s );
	}

	@Override
	public void getParameters() {
		// The text of a disabled field is still parsed, so it must hold a number even when its
		// value is estimated.
		regParamEst = jCheckBoxRegParamEst.isSelected();
		lambda = Float.parseFloat( jTextFieldLambda.getText() );
		noiseParamEst = jCheckBoxNoiseParamEst.isSelected();
		sigma = Float.parseFloat( jTextFieldSigma.getText() );
		gamma = Float.parseFloat( jTextFieldGamma.getText() );
	}

	@Override
	public void updateGUI() {
		jCheckBoxRegParamEst.setSelected( regParamEst );
		jLabelLambda.setEnabled( !regParamEst );
		jTextFieldLambda.setEnabled( !regParamEst );
		jTextFieldLambda.setText( "" + lambda );
		jCheckBoxNoiseParamEst.setSelected( noiseParamEst );
		jLabelSigma.setEnabled( !noiseParamEst );
		jTextFieldSigma.setEnabled( !noiseParamEst );
		jTextFieldSigma.setText( "" + sigma );
		jTextFieldGamma.setText( "" + gamma );
	}

	@Override
	public void reset() {
		// Only the values change here; updateGUI must follow for the panel to show them.
		regParamEst = regParamEstDef;
		lambda = lambdadef;
		noiseParamEst = noiseParamEstDef;
		sigma = sigmadef;
		gamma = gammadef;
	}

	/**
	 * This method implements the regularized inverse filtering algorithm.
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

		log.start("FFT of input image and PSF", 0);
		// The DFT is linear, so scaling the spectrum by 1 / gamma is the same as scaling the
		// image.
		fftToolbox.forwardDFT(g);
		fftToolbox.forwardDFT(h);
		// The gain divides the image, and the noise with it.
		ToolboxSignal.multiplyConstant(g, 1 / gamma);
		log.acknowledge(0);
		log.setProgressLength(30);

		// A typed deviation is in the units of the unscaled image: sigma 4 with gain 2 gives 2. An
		// estimate is taken from the already scaled spectrum, so it is not divided again.
		float sigmaUsed = sigma / gamma;
		if (noiseParamEst) {
			log.start("Estimating the noise", 0);
			sigmaUsed = ToolboxSignal.estimateSigma(g, parameters.useFFTW, parameters.wisdomFileName);
			log.acknowledge(0);
		}
		log.append("Noise standard deviation: " + sigmaUsed, 1);
		log.setProgressLength(50);

		float lambdaUsed = lambda;
		if (regParamEst) {
			log.start("Estimating lambda", 0);
			// getOptimalLambda takes a variance, hence the square of the deviation.
			lambdaUsed = RiskEstimation.getOptimalLambda(g, h, sigmaUsed * sigmaUsed);
			log.acknowledge(0);
		}
		log.append("Regularization parameter lambda: " + lambdaUsed, 1);
		log.setProgressLength(70);

		log.start("Filtering", 0);
		// g is filtered in place as a spectrum; the inverse DFT then overwrites it with the
		// spatial estimate.
		regInvFilt(g, h, lambdaUsed);
		fftToolbox.inverseDFT(g);
		log.acknowledge(0);
		// The method is not iterative, so it reports a single iteration, 1 of 1.
		reportIteration(g, x, parameters, 1, 1);
		return true;
	}

	/**
	 * The regularized inverse filter on spectra, in place on yhat:
	 * yhat = conj(hhat) yhat / (|hhat|^2 + lambda |L|^2), L the Laplacian.
	 */
	public void regInvFilt(Signal yhat, Signal hhat, float lambda) {
		// The denominator is |hhat|^2 + lambda |L|^2. With lambda 0 this is the plain inverse
		// filter, and per EPSILON, any frequency whose denominator falls below 1e-12 gives 0
		// instead of a huge value.
		Signal denominator = (Signal) hhat.clone();
		ToolboxSignal.module2(denominator);
		ToolboxSignal.addLaplacianSquare2D3D(denominator, lambda);
		ToolboxSignal.multiplyConj(yhat, hhat);
		ToolboxSignal.divideStable(yhat, denominator, EPSILON);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// An estimated value is not typed in.
		Object source = e.getItemSelectable();

		// The check box sets the enabled state of its label and field.
		if (source == jCheckBoxRegParamEst) {
			jLabelLambda.setEnabled(!jCheckBoxRegParamEst.isSelected());
			jTextFieldLambda.setEnabled(!jCheckBoxRegParamEst.isSelected());
		}
		else if (source == jCheckBoxNoiseParamEst) {
			jLabelSigma.setEnabled(!jCheckBoxNoiseParamEst.isSelected());
			jTextFieldSigma.setEnabled(!jCheckBoxNoiseParamEst.isSelected());
		}
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			// Each field is checked against its own minimum, maximum and default; any other
			// component passes.
			if (source == jTextFieldLambda) {
				return checkFloatField(RegularizedInverseFiltering.this.getName(), jLabelLambda.getText(), jTextFieldLambda, lambdamin, lambdamax, lambdadef, changeIt);
			} if (source == jTextFieldSigma) {
				return checkFloatField(RegularizedInverseFiltering.this.getName(), jLabelSigma.getText(), jTextFieldSigma, sigmamin, sigmamax, sigmadef, changeIt);
			} if (source == jTextFieldGamma) {
				return checkFloatField(RegularizedInverseFiltering.this.getName(), jLabelGamma.getText(), jTextFieldGamma, gammamin, gammamax, gammadef, changeIt);
			} else return true;
		}
	}

}
