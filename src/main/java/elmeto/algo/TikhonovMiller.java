package elmeto.algo;

import elmeto.Parameters;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import toolbox.Signal;
import toolbox.gui.AbstractVerifier;

/**
 * This class defines the Tikhonov-Miller deconvolution algorithm.
 */
public class TikhonovMiller extends AbstractAlgorithm {

	private JPanel jPanel = null;
	private JLabel jLabelIterations = null;
	private JTextField jTextFieldIterations = null;
	private JLabel jLabelLambda = null;
	private JTextField jTextFieldLambda = null;
	private JLabel jLabelGamma = null;
	private JTextField jTextFieldGamma = null;

	// Iterations
	private int iterationsmin = 1;
	private int iterationsmax = 10000;
	private int iterationsdef = 50;
	private int iterations = iterationsdef;
	// Regularization
	private float lambdamin = 0;
	private float lambdamax = 1;
	private float lambdadef = 0.001f;
	private float lambda = lambdadef;
	// Step
	private float gammamin = 0;
	private float gammamax = 2;
	private float gammadef = 1.0f;
	private float gamma = gammadef;

	private MyVerifier verifier = new MyVerifier();

	/**
	 * The constructor sets up the Java panel storing the buttons with the parameters.
	 */
	public TikhonovMiller() {
		super();

		jPanel = new JPanel();
		jPanel.setLayout( gbLayout );
		jPanel.setName( "jPanelTikhonovMiller" );

		jLabelIterations = new JLabel( "Iterations: " );
		jTextFieldIterations = new JTextField();
		jTextFieldIterations.setInputVerifier( verifier );
		jLabelLambda = new JLabel( "Regularization (lambda): " );
		jTextFieldLambda = new JTextField();
		jTextFieldLambda.setInputVerifier( verifier );
		jLabelGamma = new JLabel( "Step (gamma): " );
		jTextFieldGamma = new JTextField();
		jTextFieldGamma.setInputVerifier( verifier );

		updateGUI();

		addTextFieldLine(jPanel, 0, 0, jLabelIterations, jTextFieldIterations, null );
		addTextFieldLine(jPanel, 1, 0, jLabelLambda, jTextFieldLambda, null );
		addTextFieldLine(jPanel, 2, 100, jLabelGamma, jTextFieldGamma, null );
	}

	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	@Override
	public String getName() {
		return "Tikhonov-Miller";
	}

	@Override
	public void saveParameters(Properties properties) {
		properties.setProperty( getName() + "Iterations", "" + iterations );
		properties.setProperty( getName() + "Lambda", "" + lambda );
		properties.setProperty( getName() + "Gamma", "" + gamma );
	}

	@Override
	public void loadParameters(Properties properties) {
		String s = properties.getProperty( getName() + "Iterations", "" + iterations );
		iterations = Integer.parseInt( s );
		s = properties.getProperty( getName() + "Lambda", "" + lambda );
		lambda = Float.parseFloat( s );
		s = properties.getProperty( getName() + "Gamma", "" + gamma );
		gamma = Float.parseFloat( s );
	}

	@Override
	public void getParameters() {
		iterations = Integer.parseInt( jTextFieldIterations.getText() );
		lambda = Float.parseFloat( jTextFieldLambda.getText() );
		gamma = Float.parseFloat( jTextFieldGamma.getText() );
	}

	@Override
	public void updateGUI() {
		jTextFieldIterations.setText( "" + iterations );
		jTextFieldLambda.setText( "" + lambda );
		jTextFieldGamma.setText( "" + gamma );
	}

	@Override
	public void reset() {
		iterations = iterationsdef;
		lambda = lambdadef;
		gamma = gammadef;
	}

	/**
	 * This method implements the Tikhonov-Miller algorithm,
	 * x(k+1) = x(k) + gamma ( H^T g - (H^T H + lambda L^T L) x(k) ), L the Laplacian, non-negative.
	 * 
	 * @param g is input blurred image, overwritten with the estimate
	 * @param h is input PSF
	 * @param x is input original image, used for SER computation
	 * @param parameters is minimization process parameters
	 * @return false in case of errors.
	 */
	@Override
	public boolean process(Signal g, Signal h, Signal x, Parameters parameters) {
		return Landweber.iterate(this, g, h, x, parameters, iterations, gamma, lambda);
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			if (source == jTextFieldIterations) {
				return checkIntField(TikhonovMiller.this.getName(), jLabelIterations.getText(), jTextFieldIterations, iterationsmin, iterationsmax, iterationsdef, changeIt);
			} if (source == jTextFieldLambda) {
				return checkFloatField(TikhonovMiller.this.getName(), jLabelLambda.getText(), jTextFieldLambda, lambdamin, lambdamax, lambdadef, changeIt);
			} if (source == jTextFieldGamma) {
				return checkFloatField(TikhonovMiller.this.getName(), jLabelGamma.getText(), jTextFieldGamma, gammamin, gammamax, gammadef, changeIt);
			} else return true;
		}
	}

}
