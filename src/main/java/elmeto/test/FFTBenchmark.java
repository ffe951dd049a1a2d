package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;

import java.util.Properties;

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
 * This debug class is used to redo a number of FFT over a signal. This allows
 * to compare the execution time with and without the FFTW library.
 */
public class FFTBenchmark extends AbstractAlgorithm {

	private JPanel jPanel = null;
	private JLabel jLabelIterations = null;
	private JLabel jLabelUnit = null;
	private JTextField jTextFieldIterations = null;
	/**
	 * Default count, also restored by reset() and used as the verifier's fallback.
	 */
	private int iterations = 100;

    //Jtextfield limitations:
	private int MIN_ITERATIONS = 1;
	/**
	 * Bounds enforced by MyVerifier on the iterations field.
	 */
	private int MAX_ITERATIONS = 1000000000;
	
	/**
	 * Field initializers run before the constructor body, so the verifier exists when it is
	 * attached to the field.
	 */
	private MyVerifier verifier = new MyVerifier();

	/**
	 * Constructor
	 */
	public FFTBenchmark() {
		
		jPanel = new JPanel();
		jPanel.setLayout(this.gbLayout);
		jPanel.setName("jPanelBenchmarkFFT");
		
		//Create the layout objects
		jLabelIterations = new JLabel();
		jLabelUnit = new JLabel();
		jTextFieldIterations = new JTextField();
		
		//Settings
		jLabelIterations.setText("Iterations:");
		jLabelUnit.setText("");
		jTextFieldIterations.setText("" + iterations);
		jTextFieldIterations.setInputVerifier(verifier);
		
		//Adding them
		addTextFieldLine(jPanel, 0, 100, jLabelIterations, jTextFieldIterations, jLabelUnit);
		
	}
	
	public JPanel getJPanel() {
		return jPanel;
	}

	public String getName() {
		return "FFT benchmark";
	}
	
	/**
	 * Process a given signal by applying a number of forward and inverse
	 * FFTs to it.
	 * @param g the signal to process.
	 * @param h the kernel signal, unused in this case.
	 * @param reference the reference signal, used for the SER.
	 * @param parameters the global parameters.
	 * @return true if successful.
	 */
	public boolean process(Signal g, Signal h, Signal reference, 
			Parameters parameters){
		LogSingleton log = LogSingleton.getInstance();
		MatlabWriter serWriter = null;
		float initialSER = 0;
		
		// Built once, outside the loop, so each iteration repeats only the transform pair.
		ToolboxFourier fftToolbox = new ToolboxFourier(g.N, 
				parameters.useFFTW, parameters.wisdomFileName);

		// Save initial state
		if(parameters.useVideo){
			log.start("Saving PreBenchFFT.tiff", 1);
			ToolboxSignal.save(g, parameters.nameVideoFolder, "PreBenchFFT");
			log.acknowledge(1);
		}
				
		//calculate the SER before the ffts
		if(reference != null && parameters.useSER){
			log.start("Calculating and saving SER", 0);
			serWriter = new MatlabWriter(parameters.nameSERFolder, "BenchFFT");
			serWriter.openFile();
			serWriter.newArray("serBenchFFT");
			initialSER = ToolboxSignal.calculateSER(g, reference);
			//writting to file:
			serWriter.addValue(initialSER);
			log.acknowledge(0);	
			log.append("SER before ffts: " + initialSER + "dB.", 1);
		}
		
		log.setProgressLength(30);
		//processing
		log.append("Using FFTW library:" + parameters.useFFTW, 2);
		log.start(iterations + "ffts and inverse ffts", 2);
		// g is transformed in place forward and back, so it ends in its starting domain. Any
		// rounding drift shows up as the SER gain below.
		for(int i = 0; i<iterations; i++){
			fftToolbox.forwardDFT(g);
			fftToolbox.inverseDFT(g);
		}
		log.acknowledge(2);
		
		log.setProgressLength(80);
		//calculate the SER after the ffts
		if(reference != null && parameters.useSER){
			log.start("Calculating and saving SER", 0);
			float ser = ToolboxSignal.calculateSER(g, reference);
			float gain = ser - initialSER;
			//writting to file:
			serWriter.addValue(gain);
			serWriter.closeFile();
			log.acknowledge(0);
			log.append("SER gain after ffts: " + gain + "dB.", 1);
		}
		
		//saving result in videofolder
		if(parameters.useVideo){
			log.start("Saving PostBenchFFT.tiff", 1);
			ToolboxSignal.save(g, parameters.nameVideoFolder, "PostBenchFFT");
			log.acknowledge(1);
		}
		log.setProgressLength(90);
		return true;
	}
	
	public void saveParameters(Properties properties){
		properties.setProperty("benchmarkFFTIterations",
				       		   "" + iterations);
	}
	
	public void loadParameters(Properties properties){
		// A missing key keeps the current value. A non-numeric value throws NumberFormatException.
		String s = properties.getProperty("benchmarkFFTIterations", "" + iterations);
		iterations = Integer.parseInt(s);
	}
	
	public void getParameters(){
		// Relies on the verifier having checked the text; parseInt throws on anything else.
		iterations = Integer.parseInt(jTextFieldIterations.getText());
	}
	
	public void updateGUI(){
		this.jTextFieldIterations.setText("" + iterations);
	}
	
	public void reset(){
		this.iterations = 100;
	}
	
	/**
	 * Verifier class for the different jTextfields of the Panel.
	 */	
	class MyVerifier extends AbstractVerifier{
		/**
		 * Component indicates which component is to be verified.
		 * @param input The JComponent to check.
		 */
		protected boolean checkField(JComponent input, boolean changeIt){
		    if(input == jTextFieldIterations)
		    	return checkIntField(getName(), jLabelIterations.getText(),
		    			         jTextFieldIterations, MIN_ITERATIONS,
		    			         MAX_ITERATIONS, 100, changeIt);
			// Only the iterations field is checked; other components pass.
			return true;
		}
	}

}
