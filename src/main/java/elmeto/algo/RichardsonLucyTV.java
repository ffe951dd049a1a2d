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
 * This class defines the Richardson-Lucy deconvolution algorithm with total-variation
 * regularization.
 */
public class RichardsonLucyTV extends AbstractAlgorithm {

	/** Smallest gradient norm and smallest denominator. */
	private static final float EPSILON = 1e-6f;

	private JPanel jPanel = null;
	private JLabel jLabelIterations = null;
	private JTextField jTextFieldIterations = null;
	private JLabel jLabelLambda = null;
	private JTextField jTextFieldLambda = null;

	// Iterations
	private int iterationsmin = 1;
	private int iterationsmax = 10000;
	private int iterationsdef = 10;
	private int iterations = iterationsdef;
	// Total-variation weight
	private float lambdamin = 0;
	private float lambdamax = 1;
	private float lambdadef = 0.002f;
	public float lambda = lambdadef;

	private MyVerifier verifier = new MyVerifier();

	/**
	 * The constructor sets up the Java panel storing the buttons with the parameters.
	 */
	public RichardsonLucyTV() {
		super();

		jPanel = new JPanel();
		jPanel.setLayout( gbLayout );
		jPanel.setName( "jPanelRichardsonLucyTV" );

		jLabelIterations = new JLabel( "Iterations: " );
		jTextFieldIterations = new JTextField();
		jTextFieldIterations.setInputVerifier( verifier );
		jLabelLambda = new JLabel( "Regularization (lambda): " );
		jTextFieldLambda = new JTextField();
		jTextFieldLambda.setInputVerifier( verifier );

		updateGUI();

		addTextFieldLine(jPanel, 0, 0, jLabelIterations, jTextFieldIterations, null );
		addTextFieldLine(jPanel, 1, 100, jLabelLambda, jTextFieldLambda, null );
	}

	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	@Override
	public String getName() {
		return "Richardson-Lucy TV";
	}

	@Override
	public void saveParameters(Properties properties) {
		properties.setProperty( getName() + "Iterations", "" + iterations );
		properties.setProperty( getName() + "Lambda", "" + lambda );
	}

	@Override
	public void loadParameters(Properties properties) {
		String s = properties.getProperty( getName() + "Iterations", "" + iterations );
		iterations = Integer.parseInt( s );
		s = properties.getProperty( getName() + "Lambda", "" + lambda );
		lambda = Float.parseFloat( s );
	}

	@Override
	public void getParameters() {
		iterations = Integer.parseInt( jTextFieldIterations.getText() );
		lambda = Float.parseFloat( jTextFieldLambda.getText() );
	}

	@Override
	public void updateGUI() {
		jTextFieldIterations.setText( "" + iterations );
		jTextFieldLambda.setText( "" + lambda );
	}

	@Override
	public void reset() {
		iterations = iterationsdef;
		lambda = lambdadef;
	}

	/**
	 * This method implements the Richardson-Lucy algorithm with total-variation regularization:
	 * the Richardson-Lucy step divided by 1 - lambda div( grad x / |grad x| ).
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

		Signal y = RichardsonLucy.start(g, h, fftToolbox);

		for (int k = 1; k <= iterations; k++) {
			log.start("Richardson-Lucy TV iteration " + k, 0);
			Signal tv = totalVariation(g);
			ToolboxSignal.multiply(g, RichardsonLucy.correction(g, y, h, fftToolbox));
			ToolboxSignal.divideStable(g, tv, 0);
			ToolboxSignal.clipBelow(g, 0);
			log.acknowledge(0);
			reportIteration(g, x, parameters, k, iterations);
		}
		return true;
	}

	/**
	 * 1 - lambda div( grad x / |grad x| ) with central differences, kept above a small positive
	 * value.
	 */
	private Signal totalVariation(Signal x) {
		Signal[] gradient = new Signal[x.D];
		Signal norm = new Signal(x.N);
		ToolboxSignal.addConstant(norm, EPSILON, 0);
		for (int d = 0; d < x.D; d++) {
			gradient[d] = (Signal) x.clone();
			ToolboxSignal.derivate1D(gradient[d], d);
			Signal square = (Signal) gradient[d].clone();
			ToolboxSignal.module2(square);
			ToolboxSignal.add(norm, square);
		}
		ToolboxSignal.pow(norm, 0.5f);
		Signal tv = new Signal(x.N);
		for (int d = 0; d < x.D; d++) {
			ToolboxSignal.divideStable(gradient[d], norm, 0);
			ToolboxSignal.derivate1D(gradient[d], d);
			ToolboxSignal.add(tv, gradient[d]);
		}
		// the central difference spans two samples
		ToolboxSignal.multiplyConstant(tv, -lambda / 2);
		ToolboxSignal.addConstant(tv, 1, 0);
		ToolboxSignal.clipBelow(tv, EPSILON);
		return tv;
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			if (source == jTextFieldIterations) {
				return checkIntField(RichardsonLucyTV.this.getName(), jLabelIterations.getText(), jTextFieldIterations, iterationsmin, iterationsmax, iterationsdef, changeIt);
			} if (source == jTextFieldLambda) {
				return checkFloatField(RichardsonLucyTV.this.getName(), jLabelLambda.getText(), jTextFieldLambda, lambdamin, lambdamax, lambdadef, changeIt);
			} else return true;
		}
	}

}
