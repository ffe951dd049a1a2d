package elmeto.algo;

import elmeto.Parameters;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.gui.AbstractVerifier;
import toolbox.gui.LogSingleton;

/**
 * This class defines a convolution algorithm.
 */
@SuppressWarnings("serial")
public class Convolution extends AbstractAlgorithm implements ItemListener {

	private JPanel jPanel = null;
	private JCheckBox jCheckBoxAddPoissonNoise = null;
	private JLabel jLabelGain = null;
	private JTextField jTextFieldGain = null;
	private JCheckBox jCheckBoxAddGaussianNoise = null;
	private JLabel jLabelSigma = null;
	private JTextField jTextFieldSigma = null;
	private JCheckBox jCheckBoxAddBackground = null;
	private JLabel jLabelMu = null;
	private JTextField jTextFieldMu = null;

	// Poisson noise
	private boolean addPoissonNoiseDef = false;
	private float gammamin = 0;
	private float gammamax = 65535;
	private float gammadef = 1.0f;
	private boolean addPoissonNoise = addPoissonNoiseDef;
	private float gamma = gammadef;
	// Gaussian noise
	private boolean addGaussianNoiseDef = false;
	private float sigmamin = 0;
	private float sigmamax = 10000;
	private float sigmadef = 1.0f;
	private boolean addGaussianNoise = addGaussianNoiseDef;
	private float sigma = sigmadef;
	// Background
	private boolean addBackgroundDef = false;
	private float mumin = 0;
	private float mumax = 1000000;
	private float mudef = 0;
	private boolean addBackground = addBackgroundDef;
	private float mu = mudef;
	// File writer for optimization procedure
	MatlabWriter serWriter = null;
	
	/**
	 * This field initializer runs before the constructor body, so the verifier already exists when
	 * it is attached to the text fields.
	 */
	private MyVerifier verifier = new MyVerifier();

	/**
	 * The constructor sets up the Java panel storing the buttons with the parameters.
	 */
	public Convolution() {
		super();
		
		// The first panel allows the user to set the gain. 
		jPanel = new JPanel();
		jPanel.setLayout( gbLayout );
		jPanel.setName( "jPanelConvolution" );
		
		// Add Poisson noise
		jCheckBoxAddPoissonNoise = new JCheckBox();
		jLabelGain = new JLabel();
		jTextFieldGain = new JTextField();
		
		jCheckBoxAddPoissonNoise.setText( "Add Poisson noise" );
		jCheckBoxAddPoissonNoise.addItemListener( this );
		jLabelGain.setText( "Gain: " );		
		jTextFieldGain.setInputVerifier( verifier );
		
		// Add Gaussian noise
		jCheckBoxAddGaussianNoise = new JCheckBox();
		jLabelSigma = new JLabel();
		jTextFieldSigma = new JTextField();
		
		jCheckBoxAddGaussianNoise.setText( "Add Gaussian noise" );
		jCheckBoxAddGaussianNoise.addItemListener( this );
		jLabelSigma.setText( "Standard deviation: " );		
		jTextFieldSigma.setInputVerifier( verifier );

		// Add background signal
		jCheckBoxAddBackground = new JCheckBox();
		jLabelMu = new JLabel();
		jTextFieldMu = new JTextField();
		
		jCheckBoxAddBackground.setText( "Add background signal" );
		jCheckBoxAddBackground.addItemListener( this );
		jLabelMu.setText( "Value: " );		
		jTextFieldMu.setInputVerifier( verifier );
		
		// updateGUI() must run after every widget above has been created, because it writes to all
		// of them.
		updateGUI();
		
		addCheckBoxLine(jPanel, 0, 0, jCheckBoxAddPoissonNoise, jLabelGain, jTextFieldGain );	
		addCheckBoxLine(jPanel, 1, 0, jCheckBoxAddGaussianNoise, jLabelSigma, jTextFieldSigma );	
		addCheckBoxLine(jPanel, 2, 100, jCheckBoxAddBackground, jLabelMu, jTextFieldMu );	
	}

	
	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	@Override
	public String getName() {
		return "Convolution";
	}

	@Override
	public void saveParameters(Properties properties) {
		properties.setProperty( getName() + "AddPoissonNoise", "" + addPoissonNoise );
		// The gain gamma is stored under the key "Intensity". loadParameters must read the same
		// key.
		properties.setProperty( getName() + "Intensity", "" + gamma );

		properties.setProperty( getName() + "AddGaussianNoise", "" + addGaussianNoise );
		properties.setProperty( getName() + "Sigma", "" + sigma );

		properties.setProperty( getName() + "AddBackground", "" + addBackground );
		properties.setProperty( getName() + "Mu", "" + mu );
	}

	@Override
	public void loadParameters(Properties properties) {
		// Missing keys fall back to the current values. A malformed number throws
		// NumberFormatException and leaves the remaining fields unchanged.
		String s = properties.getProperty( getName() + "AddPoissonNoise", "" + addPoissonNoise );
		addPoissonNoise = Boolean.parseBoolean( s );
		s = properties.getProperty( getName() + "Intensity", "" + gamma );
		gamma = Float.parseFloat( s );

		s = properties.getProperty( getName() + "AddGaussianNoise", "" + addGaussianNoise );
		addGaussianNoise = Boolean.parseBoolean( s );
		s = properties.getProperty( getName() + "Sigma", "" + sigma );
		sigma = Float.parseFloat( s );

		s = properties.getProperty( getName() + "AddBackground", "" + addBackground );
		addBackground = Boolean.parseBoolean( s );
		s = properties.getProperty( getName() + "Mu", "" + mu );
		mu = Float.parseFloat( s );
	}

	@Override
	public void getParameters() {
		addPoissonNoise = jCheckBoxAddPoissonNoise.isSelected();
		// The text fields are parsed even when their checkbox is off. Non-numeric text throws
		// NumberFormatException.
		gamma = Float.parseFloat( jTextFieldGain.getText() );

		addGaussianNoise = jCheckBoxAddGaussianNoise.isSelected();
		sigma = Float.parseFloat( jTextFieldSigma.getText() );

		addBackground = jCheckBoxAddBackground.isSelected();
		mu = Float.parseFloat(jTextFieldMu.getText());
	}

	@Override
	public void updateGUI() {
		jCheckBoxAddPoissonNoise.setSelected(addPoissonNoise);
		jLabelGain.setEnabled(addPoissonNoise);
		jTextFieldGain.setEnabled(addPoissonNoise);		
		jTextFieldGain.setText("" + gamma);		

		jCheckBoxAddGaussianNoise.setSelected(addGaussianNoise);
		jLabelSigma.setEnabled(addGaussianNoise);
		jTextFieldSigma.setEnabled(addGaussianNoise);		
		jTextFieldSigma.setText("" + sigma);		

		jCheckBoxAddBackground.setSelected(addBackground);
		jLabelMu.setEnabled(addBackground);
		jTextFieldMu.setEnabled(addBackground);		
		jTextFieldMu.setText("" + mu);		
	}

	@Override
	public void reset() {
		// Poisson noise
		addPoissonNoise = addPoissonNoiseDef;
		gamma = gammadef;
		// Gaussian noise
		addGaussianNoise = addGaussianNoiseDef;
		sigma = sigmadef;
		// Background
		addBackground = addBackgroundDef;
		mu = mudef;
	}

	/**
	 * This method implements the convolution algorithm.
	 * 
	 * @param y is input blurred image
	 * @param h is input PSF
	 * @param x is input original image, used for SER computation
	 * @param parameters is minimization process parameters
	 * @return false in case of errors.
	 */
	@Override
	public boolean process(Signal y, Signal h, Signal x, Parameters parameters) {
		LogSingleton log = LogSingleton.getInstance();
		// The FFT plan is sized from y, so h is expected to have the same dimensions.
		ToolboxFourier fftToolbox = new ToolboxFourier(y.N, parameters.useFFTW, parameters.wisdomFileName);
		
		float ser = 0;
		
		// Save SER before convolution
		if (x != null && parameters.useSER) {
			log.start("Calculating and saving SER", 0);
			
			ser = ToolboxSignal.calculateSER(y, x);
			
			log.acknowledge(0);
			log.append("SER before convolution: " + ser + " dB.", 1);
		}

		log.start("FFT of input image and PSF", 0);
		// Both y and h are transformed in place. After this method returns, h stays in the
		// frequency domain, so a caller reusing h must not expect the spatial PSF.
		fftToolbox.forwardDFT(y);
		fftToolbox.forwardDFT(h);
		log.acknowledge(0);
		log.setProgressLength(40);

		log.start("Filtering", 0);
		// On failure, y and h are both left in the frequency domain, and the "Filtering" step is
		// never acknowledged.
		if(ToolboxSignal.multiply(y, h) == false){
			return false;
		}
		log.acknowledge(0);
		
		log.start("Inverse FFT", 0);
		// The filtered spectrum lies in y, so only y is brought back to the spatial domain.
		fftToolbox.inverseDFT(y);
		log.acknowledge(0);
		log.setProgressLength(60);
		
		// Save SER after convolution
		if (x != null && parameters.useSER) {
			log.start("Calculating and saving SER", 0);
			
			ser = ToolboxSignal.calculateSER(y, x);
			
			log.acknowledge(0);
			log.append("SER after convolution: " + ser + " dB.", 1);
		}
		
		if (parameters.useVideo) {
			log.start("Saving PostConv.tiff", 1);
			ToolboxSignal.save(y, parameters.nameVideoFolder, "PostConv");
			log.acknowledge(1);
		}
		
		// Add noise
		if (addPoissonNoise) {
			log.start("Adding Poisson noise", 0);
			
			ToolboxSignal.addNoisePoisson(y);
			// The gain is applied after the Poisson draw, so it scales signal and noise alike. A
			// count of 100 with noise of about 10 becomes 200 with noise of about 20 when gamma is
			// 2.
			ToolboxSignal.multiplyConstant(y, gamma);

			log.setProgressLength(70);
			log.acknowledge(0);
		}

		if (addGaussianNoise) {
			log.start("Adding Gaussian noise", 0);
			
			ToolboxSignal.addNoiseGaussian(y, sigma);

			log.setProgressLength(75);
			log.acknowledge(0);
		}

		// The background is added after both noise steps, so it carries no noise of its own.
		if (addBackground) {
			log.start("Adding background signal", 0);
			
			ToolboxSignal.addConstant(y, mu, 0);

			log.setProgressLength(80);
			log.acknowledge(0);
		}
		
		// Save SER after adding noise
		if (x != null && parameters.useSER) {
			log.start("Calculating and saving SER", 0);
			
			ser = ToolboxSignal.calculateSER(y, x);
			
			log.acknowledge(0);
			log.append("SER after adding noise: " + ser + " dB.", 1);
		}
		
		if (parameters.useVideo) {
			log.start("Saving PostConvAddNoise.tiff", 1);
			ToolboxSignal.save(y, parameters.nameVideoFolder, "PostConvAddNoise");
			log.acknowledge(1);
		}
		
		return true;
	}
	
	
	/**
	 *  This static method convolves the input signal f 
	 *  with the PSF h.
	 *  
	 *  @param f is input image
	 *  @param h is input normalized point spread function
	 *  @param reference is input original image, used for SER computation
	 *  @param parameters is minimization process parameters
	 *  @return false in case of errors.
	 */
	public static boolean convolve(Signal f, Signal h, Signal reference, Parameters parameters) {
		LogSingleton log = LogSingleton.getInstance();	
		ToolboxFourier fftToolbox = new ToolboxFourier(f.N, parameters.useFFTW, parameters.wisdomFileName);
		
		float ser = 0;
		
		// Save SER before convolution
		if (reference != null && parameters.useSER) {
			log.start("Calculating and saving SER", 0);
			
			ser = ToolboxSignal.calculateSER(f, reference);
			
			log.acknowledge(0);
			log.append("SER before convolution: " + ser + "dB.", 1);
		}
		
		log.start("FFT of input image and PSF", 0);
		// Same steps as process() without the noise stages. f and h are modified in place, and h
		// is left in the frequency domain.
		fftToolbox.forwardDFT(f);
		fftToolbox.forwardDFT(h);
		log.acknowledge(0);
		log.setProgressLength(40);
		
		log.start("Filtering", 0);
		if(ToolboxSignal.multiply(f, h) == false){
			return false;
		}
		log.acknowledge(0);
		log.start("Inverse FFT", 0);
		fftToolbox.inverseDFT(f);
		log.acknowledge(0);
		log.setProgressLength(60);
		
		// Save SER after convolution
		if (reference != null && parameters.useSER) {
			log.start("Calculating and saving SER", 0);
			
			ser = ToolboxSignal.calculateSER(f, reference);
			
			log.acknowledge(0);
			log.append("SER after convolution: " + ser + "dB.", 1);
		}
		
		if (parameters.useVideo) {
			log.start("Saving PostConv.tiff", 1);
			ToolboxSignal.save(f, parameters.nameVideoFolder, "PostConv");
			log.acknowledge(1);
		}
		
		return true;
	}
	
	/**
	 * This method adds noise to signal g. 
	 * 
	 * @param g is image to which noise has to be added
	 * @param reference is the reference image
	 * @param bsnr is background signal to noise ratio
	 * @param noise is noise type (0=Gaussian, 1=Poisson)
	 * @param parameters is the algorithm parameters
	 * @return 1 for Gaussian noise, the scaling factor for Poisson noise, 0 otherwise
	 */
	public static float addNoise(Signal g, Signal reference, float bsnr, int noise, Parameters parameters) {
		float ser = 0, factor = 0;
		LogSingleton log = LogSingleton.getInstance();
		
		if (noise == 0) {
			/**
			 * Gaussian noise addition
			 */			
			float standardDeviation = 0;
			
			// calculate pixel standard deviation depending on the image mean and BSNR value
			log.start("Calculating standard deviation for Gaussian noise", 0);
			if (g.isReal) {
				// The mean-squared deviation from the mean is divided by 10^(bsnr/10) to get the
				// noise variance. Example: a result of 40000 over 100 pixels with bsnr = 20 gives
				// 40000 / 100 / 100 = 4, so the standard deviation is 2.
				standardDeviation = (float)Math.sqrt(ToolboxSignal.norm2Difference(g, ToolboxSignal.sum(g)/g.length)/Math.pow(10, bsnr/10)/g.length);
			} else {
				// When g is not real, array[0] divided by length is taken as the mean, and the
				// energy is divided by length once more before the square root.
				standardDeviation = (float)Math.sqrt(ToolboxSignal.norm2Difference(g, g.array[0]/g.length)/Math.pow(10, bsnr/10)/g.length/g.length);
			}
			log.acknowledge(0);
			log.append("Standard deviation: " + standardDeviation, 2);
			
			log.start("Adding gaussian noise", 0);		
			
			// add Gaussian noise to the image
			ImagePlus im = g.get_image("blurred image");
			// ImageJ stack slices are numbered from 1, so each slice gets its own Gaussian noise.
			if (im.getStackSize() != 1) {
				// Z-stack
				for (int z = 1; z <= im.getStackSize(); z++) {
					ImageProcessor ip = im.getImageStack().getProcessor(z);
					ip.noise(standardDeviation);
				}
			} else {
				im.getProcessor().noise(standardDeviation);
			}
			// The noise is added to an ImageJ copy and then transferred back into g.
			Signal hgNoisy = new Signal(im);

			ToolboxSignal.transfer(g, hgNoisy);
			
			log.acknowledge(0);
			log.setProgressLength(80);
			
			factor = 1;
		} else if (noise == 1) {
			/**
			 * Poisson noise addition
			 */			
			log.start("Adding Poisson noise", 0);
			
			// multiply signal g in such a way that the result signal to noise ratio is set by bsnr variable
			float alpha = (float)Math.pow(10, bsnr/10)*ToolboxSignal.sumAbs(g)/ToolboxSignal.norm2(g);
			ToolboxSignal.multiplyConstant(g, alpha);
			ToolboxSignal.addNoisePoisson(g);
			log.setProgressLength(80);
			ser = alpha;
			
			if (reference != null) {
				// The reference is scaled by the same factor so later SER values compare like with
				// like. This also opens a window showing the scaled reference.
				ToolboxSignal.multiplyConstant(reference, ser);
				reference.get_image("new reference").show();
			}

			log.append(" (multiplied image by " + ser + ") ", 2);
			log.acknowledge(0);
			factor = ser;
		}
		
		// Save SER after adding noise
		if (reference != null && parameters.useSER) {
			log.start("Calculating and saving SER", 0);
			
			ser = ToolboxSignal.calculateSER(g, reference);
			
			log.acknowledge(0);
			log.append("SER after adding noise: " + ser + "dB.", 1);
		}
		
		if (parameters.useVideo) {
			log.start("Saving PostConvAddNoise.tiff", 1);
			ToolboxSignal.save(g, parameters.nameVideoFolder, "PostConvAddNoise");
			log.acknowledge(1);
		}
		
		return factor;
	}
	

	@Override
	public void itemStateChanged(ItemEvent e) {
		// This only enables or disables the matching label and field. The noise flags are read
		// from the checkboxes in getParameters().
		Object source = e.getItemSelectable();
		
		if (source == jCheckBoxAddPoissonNoise) {
			jLabelGain.setEnabled(jCheckBoxAddPoissonNoise.isSelected());
			jTextFieldGain.setEnabled(jCheckBoxAddPoissonNoise.isSelected());		
		}
		else if (source == jCheckBoxAddGaussianNoise) {
			jLabelSigma.setEnabled(jCheckBoxAddGaussianNoise.isSelected());
			jTextFieldSigma.setEnabled(jCheckBoxAddGaussianNoise.isSelected());		
		}
		else if (source == jCheckBoxAddBackground) {
			jLabelMu.setEnabled(jCheckBoxAddBackground.isSelected());
			jTextFieldMu.setEnabled(jCheckBoxAddBackground.isSelected());		
		}
	}

	/**
	 * The class allows to check the fields introduced by the user.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent source, boolean changeIt) {
			if (source == jTextFieldGain) {
				// Each field has its own limits and default: gain 0 to 65535 (default 1), standard
				// deviation 0 to 10000 (default 1), background 0 to 1000000 (default 0).
				return checkFloatField(Convolution.this.getName(), jLabelGain.getText(), jTextFieldGain, gammamin, gammamax, gammadef, changeIt);
			} if (source == jTextFieldSigma) {
				return checkFloatField(Convolution.this.getName(), jLabelSigma.getText(), jTextFieldSigma, sigmamin, sigmamax, sigmadef, changeIt);
			} if (source == jTextFieldMu) {
				return checkFloatField(Convolution.this.getName(), jLabelMu.getText(), jTextFieldMu, mumin, mumax, mudef, changeIt);
			} else return true;
		}
	}

}
