package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.deprecated.SignalSureEstimation;

import ij.IJ;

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

/**
 * process overwrites the tau field with the value its search ends on, so a later run, save or
 * updateGUI starts from that value rather than the one typed in.
 */
public class TestForWaRD extends AbstractAlgorithm
{
	/**
	 * Swing widgets built in the constructor; each panel row holds a label, an input and an empty
	 * unit label.
	 */
	private JPanel  jPanel = null;
	private JLabel jLabelTau = null;
	private JTextField jTextFieldTau = null;
	private JLabel jLabelUnitTau = null;
	private JLabel jLabelWIterations = null;
	private JTextField jTextFieldWIterations = null;
	private JLabel jLabelUnitWIterations = null;
	private JLabel jLabelWaveShape = null;
	private JComboBox jComboBoxWaveShape = null;
	private JLabel jLabelWaveShapeUnit = null;
	private JLabel jLabelRegularization = null;
	private JComboBox jComboBoxRegularization = null;
	private JLabel jLabelRegularizationUnit = null;

//	properties
	//number of wavelet decomposition iterations
	public int wIterations = 3;
	//wavelet shape
	public int waveShape = 4;
// regularization
	public int regularization = 1;
//initial tau
	public float tau = 0.0001f;
	//bounds of the wavelet decomposition iterations field
	private int
		MIN_W_ITERATIONS = 1,
		MAX_W_ITERATIONS = 20;

//writer for SER values
	MatlabWriter serWriter = null;

	/**
	 * One verifier instance serves both text fields; checkField tells them apart by object
	 * identity.
	 */
	private MyVerifier verifier = new MyVerifier();

	/**
	 * Combo items are added in the order that getParameters and updateGUI treat as numeric codes,
	 * so Constant is regularization 0 and Laplacian is 1, matching the branches in process. No
	 * combo index is set here, so each box shows its first item until updateGUI runs.
	 */
	public TestForWaRD()
	{
		jPanel = new JPanel();
		jPanel.setLayout(gbLayout);
		jPanel.setName("jPanelForWaRDTest");
		jTextFieldTau = new JTextField();
		jLabelTau = new JLabel();
		jLabelUnitTau = new JLabel();
		jTextFieldWIterations = new JTextField();
		jLabelWIterations = new JLabel();
		jLabelUnitWIterations = new JLabel();

		jLabelWaveShape = new JLabel();
		jComboBoxWaveShape = new JComboBox();
		jLabelWaveShapeUnit = new JLabel();

		jLabelRegularization = new JLabel();
		jComboBoxRegularization = new JComboBox();
		jLabelRegularizationUnit = new JLabel();
//get Parameter Frame
		jLabelWIterations.setText("Wavelet decomposition iterations:");
		// Text fields start from the field defaults (3 iterations, tau 0.0001) and are checked by
		// the shared verifier when focus leaves them.
		jTextFieldWIterations.setText(wIterations + "");
		jTextFieldWIterations.setInputVerifier(verifier);
		jLabelUnitWIterations.setText("");
		jLabelTau.setText("Initial tau:");
		jTextFieldTau.setText(tau + "");
		jTextFieldTau.setInputVerifier(verifier);
		jLabelUnitTau.setText("");

		jLabelWaveShape.setText("Wavelet Family: ");
		jComboBoxWaveShape.addItem("Fractional Splines");
		jComboBoxWaveShape.addItem("Haar");
		jComboBoxWaveShape.addItem("Daubechies p=2");
		jComboBoxWaveShape.addItem("Daubechies p=4");
		jComboBoxWaveShape.addItem("Daubechies p=6");

		jLabelRegularization.setText("Regularization: ");
		jComboBoxRegularization.addItem("Constant");
		jComboBoxRegularization.addItem("Laplacian");

		// Rows 0 to 3 of the panel layout; the row numbers fix only the on-screen order.
		addTextFieldLine(jPanel, 0, 0.0, jLabelRegularization, jComboBoxRegularization, jLabelRegularizationUnit);
		addTextFieldLine(jPanel, 1, 0.0, jLabelWaveShape, jComboBoxWaveShape, jLabelWaveShapeUnit);
		addTextFieldLine(jPanel, 2, 0.0, jLabelWIterations, jTextFieldWIterations, jLabelUnitWIterations);
		addTextFieldLine(jPanel, 3, 100.0, jLabelTau, jTextFieldTau, jLabelUnitTau);
	}

	public JPanel getJPanel()
	{
		return jPanel;
	}
	/**
	 * Also used as the title passed to the verifier's field checks.
	 */
	public String getName()
	{
		return "ForWaRDTest";
	}
/**
 * Deconvolution with a regularized Fourier inverse followed by oracle shrinkage in the Wavelet space;
 * tau is searched by comparing against the reference image
 * @param g	input signal's pointer
 * @param h	kernel's pointer
 */
	public boolean process(Signal g, Signal h, Signal reference, Parameters parameters)
	{
//specific checks
		if(reference == null)
		{
			// Every search below is driven by SER gain against the reference, so without one the
			// run stops before any signal is transformed.
			IJ.error("Error: No reference image.");
			return false;
		}
		LogSingleton log = LogSingleton.getInstance();
		// sign starts at -1, so the first tau step lowers tau by 10%.
		float
			initialSER = 0,
			sign = -1,
			oldGain,
			gain;
		int
			i = 0;
		boolean
			signChanged = false;

// Signal
		Signal
			gReference = g,
			inverseFilter, // = h
			gCopy;
		// One FFT helper sized to g serves all three forward transforms and the final inverse, so
		// h and reference must have g's size N.
		ToolboxFourier fftToolbox = new ToolboxFourier(g.N, parameters.useFFTW, parameters.wisdomFileName);
		// Both containers have wIterations levels; wTransform receives the coefficients that are
		// shrunk and inverted, while wTransformTemp is scratch that forwardOracle fills first with
		// the filter's and then with the reference's coefficients.
		SignalWavelet
			wTransformTemp = new SignalWavelet(g.N, wIterations),
			wTransform = new SignalWavelet(g.N, wIterations);
		ToolboxWavelet wToolbox = new ToolboxWavelet(wTransform, waveShape, parameters.useFFTW, parameters.wisdomFileName);
		float eta = ToolboxSignal.l1Norm(h);
		eta *= eta;
//transform it to fourier space
		log.start("initial ffts", 0);
		// All three signals are used in Fourier form from here on; only g is transformed back, by
		// inverseDFT after the search, and nothing here transforms h or reference back.
		fftToolbox.forwardDFT(g);
		fftToolbox.forwardDFT(h);
		fftToolbox.forwardDFT(reference);
		log.acknowledge(0);

//set the progress bar
		log.setProgressLength(35);
		//now get the var of the noise by estimating it from the wavelet coeffs on the finest scale
		initialSER = ToolboxSignal.calculateSER(g, reference);
		log.append("SER before deconvolution: " + initialSER + "dB.", 1);
		// The noise estimate uses a clone decomposed with a single level, so g stays in Fourier
		// form; the one-level coefficients left in wTransform are replaced by forwardOracle's copy
		// step before they are used.
		gCopy = (Signal) g.clone();
		wToolbox.transform(gCopy, wTransform, 1);
		gCopy = null;
		float sigma = wToolbox.estimateSigma(wTransform);
		log.appendWithTime("sigma= " + sigma, 2);

//first calculate a valid initial tau via brute force
		log.appendWithTime("initial tau= " + tau, 2);
		// gCopy holds the Fourier data before any filtering; every trial and the final run restart
		// from clones of it, because forwardOracle overwrites g.
		inverseFilter = (Signal) h.clone();
		gCopy = (Signal) g.clone();
		oldGain = 0;
		// Step-and-reverse search with at most 200 trials: the first drop in gain flips the
		// direction, the second drop undoes the last step and stops. Example from tau 0.0001: gain
		// 2 dB, so tau becomes 0.00009; gain 1.5 dB is a drop, sign becomes +1 and tau becomes
		// 0.000099; gains then rise until a later drop, where dividing by 1.1 returns to the tau
		// tested before it. Because oldGain starts at 0, a negative first gain flips direction at
		// once.
		do	{
			// Builds the regularized inverse from h: conjugate product, plus tau times the
			// constant or Laplacian-squared term picked by the regularization code, inverseStable
			// with tau/1000, then a second conjugate product. A code other than 0 or 1 adds no
			// regularization term.
			ToolboxSignal.multiplyConj(inverseFilter, h);
			if(regularization == 0) //constant
				ToolboxSignal.addConstant(inverseFilter, tau, 0);
			else if(regularization == 1) //laplacian
				ToolboxSignal.addLaplacianSquare2D3D(inverseFilter, tau);
			ToolboxSignal.inverseStable(inverseFilter, tau / 1000);
			ToolboxSignal.multiplyConj(inverseFilter, h);
			// forwardOracle multiplies g by the filter, tunes its own band sigmas and writes the
			// shrunk result back into g, so the gain below already includes the wavelet step.
			forwardOracle(g, inverseFilter, reference, sigma, wTransform, wTransformTemp, wToolbox);
			gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
			log.append("SER gain for tau= " + tau + ": " + gain + "dB.", 2);
			// Here only a strict decrease counts as a drop; the helper methods also treat an equal
			// gain as a drop.
			if(gain - oldGain < 0 && !signChanged)
			{
				sign = -sign;
				signChanged = true;
			}
			else if(gain - oldGain < 0 && signChanged)
			{
				 tau /= 1 + sign / 10.0f;
				 break;
			}
			// Both filter and data are reset so the next trial starts from plain h and unfiltered
			// g; after the first trial g no longer refers to the caller's object.
			inverseFilter = (Signal) h.clone();
			g = (Signal) gCopy.clone();
			oldGain = gain;
			tau += sign * tau / 10.0f;
		}
		while(++i < 200);
		// i reaches 200 only when no break happened, and tau then holds one step past the last
		// tested value.
		if(i == 200) log.append("CAUTION, optimal tau not found!", 2);
//again calculate a pseudo inverse with the new tau and on the original Signal
//construct pseudo-inverse filter
		inverseFilter = (Signal) h.clone();
		// The chosen tau is applied again on fresh clones because a break leaves g holding the
		// worse trial; this run also re-tunes the band sigmas inside forwardOracle.
		g = (Signal) gCopy.clone();
		ToolboxSignal.multiplyConj(inverseFilter, h);
		if(regularization == 0) //constant
			ToolboxSignal.addConstant(inverseFilter, tau, 0);
		else if(regularization == 1) //laplacian
			ToolboxSignal.addLaplacianSquare2D3D(inverseFilter, tau);
		ToolboxSignal.inverseStable(inverseFilter, tau / 1000);
		ToolboxSignal.multiplyConj(inverseFilter, h);
		forwardOracle(g, inverseFilter, reference, sigma, wTransform, wTransformTemp, wToolbox);
		// gain is relative to the SER before deconvolution; adding initialSER back gives the
		// absolute SER, which is the single value written to the SER file.
		gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
		if(parameters.useSER)
		{
			serWriter = new MatlabWriter(parameters.nameSERFolder, "ForWaRD");
			serWriter.openFile();
			serWriter.newArray("serForWaRD");
			serWriter.addValue(gain + initialSER);
			serWriter.closeFile();
		}
//get back to spatial space
		fftToolbox.inverseDFT(g);
//a little bit log info
		log.append("Best tau: " + tau, 2);
		log.append("Best gain= " + gain + "dB.", 2);

		// Saving comes after inverseDFT, so the saved image is in spatial form.
		if(parameters.useVideo)
		{
			log.start("Saving PostForWaRD.tiff", 1);
			ToolboxSignal.save(g, parameters.nameVideoFolder, "PostForWaRD");
			log.acknowledge(1);
		}
//return result
		ToolboxSignal.copy(gReference, g);
		// g now refers to a clone, while the caller's object, gReference, was altered by the first
		// trial; the copy above puts the final spatial result into it, which is how process hands
		// back its output.
		return true;
	}

//forward numerical optimization
   private static void forward(Signal g, Signal inverseFilter, Signal reference, float sigma, SignalWavelet wTransform, SignalWavelet wTransformTemp, ToolboxWavelet wToolbox)
   {
		// Filters g in Fourier space, then tunes a threshold factor per wavelet band, starting at
		// 3, with the 10% step-and-reverse search (up to 100 trials per band), keeping each chosen
		// factor while later bands are tuned. Each trial applies ToolboxSignal.threshold with
		// bounds of plus and minus sigmaJL times the factor to a copy of g's own coefficients and
		// uses that copy as the oracle for shrinking g's coefficients.
		LogSingleton log = LogSingleton.getInstance();
		int i, j, k, l, c;
		float[][]
			sigmaJL = new float[wTransform.J][wTransform.M],
			threshFactors;
		float
			gain,
			wGain,
			oldGain = 0f,
			sigmaS;
		SignalWavelet wTransformCopy;
		//optimization
		float
			initialSER = ToolboxSignal.calculateSER(g, reference),
			afterFourierSER;
		boolean signChanged;
		float sign;
		Signal
			gCopy;
		log.append("SER before searching thresh factors: " + initialSER + "dB.", 0);
// before optimization apply the inverse filter in fourier space
		ToolboxSignal.multiply(g, inverseFilter);
		// afterFourierSER isolates the Fourier step, so wGain later reports only what the wavelet
		// shrinkage added.
		afterFourierSER = ToolboxSignal.calculateSER(g, reference);
// now transform the inverse filter into wavelet space
		wToolbox.transform(inverseFilter, wTransformTemp, wTransformTemp.J);
		// Noise level per band: square root of the filter band's norm2, times sigma, times
		// 2^((j+1)·D). With D = 2, band j = 0 is scaled by 4 and band j = 2 by 64.
		for(j = 0; j < wTransform.J; j++)
			for(l = 0; l < wTransform.M; l++)
				sigmaJL[j][l] = (float) Math.sqrt(ToolboxSignal.norm2(wTransformTemp.w[j][l])) * sigma * (float) Math.pow(2, (j + 1) * g.D);
		// The scaling band uses the coarsest exponent 2^(J·D); J = 3 and D = 2 give 64.
		sigmaS = (float) Math.sqrt(ToolboxSignal.norm2(wTransformTemp.s)) * sigma * (float) Math.pow(2, wTransform.J * g.D);

		sign = 1;
		signChanged = false;
		threshFactors = new float[wTransformTemp.J][wTransformTemp.M];
		for(i = 0; i < threshFactors.length; i++)
			for(j = 0; j < threshFactors[i].length; j++)
				threshFactors[i][j] = 3.0f;

		wTransformCopy = new SignalWavelet(g.N, wTransform.J);
		// gCopy keeps the filtered g so it can be restored before each band's final application.
		gCopy = (Signal) g.clone();
//calculate the wavelettransform of g
		wToolbox.transform(g, wTransformCopy, wTransformCopy.J);

//different threshold for each J and L
		for(i = 0; i < wTransformTemp.J; i++)
		{
			for(j = 0; j < wTransformTemp.M; j++)
			{
				c = 0;
				oldGain = 0;
				signChanged = false;
				sign = -1;
				do
				{
//get back the original wavelet Signal (thresholding works directly on this Signal)
					ToolboxWavelet.copy(wTransform, wTransformCopy);
					// Both containers are reset from g's coefficients at every trial, because
					// threshold and oracleThreshold change them in place.
					ToolboxWavelet.copy(wTransformTemp, wTransformCopy);
//at the same time perform wavelet thresholding
					for(k = 0; k < wTransformTemp.performedIterations; k++)
						for(l = 0; l < wTransformTemp.M; l++)
							ToolboxSignal.threshold(wTransformTemp.w[k][l], -sigmaJL[k][l] * threshFactors[k][l], sigmaJL[k][l] * threshFactors[k][l]);
					// The scaling band threshold stays fixed at 3·sigmaS and is not searched in
					// this method.
					ToolboxSignal.threshold(wTransformTemp.s, -sigmaS * 3, sigmaS * 3);

					for(k = 0; k < wTransform.performedIterations; k++)
						for(l = 0; l < wTransform.M; l++)
							oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);

					oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 				    wToolbox.transformInverse(wTransform, g);
					gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
					log.append("SER gain for thresholdFactor" + i + j + "= " + threshFactors[i][j] + ": "
										+ gain + "dB.", 0);
					// A gain that does not rise, an equal one included, counts as a drop; with
					// oldGain reset to 0 per band, a first trial with gain at or below 0 flips
					// direction at once.
					if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
					{
						sign = -sign;
						signChanged = true;
					}
					else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
					{
						 // Undoes the last step: with sign -1 the value was multiplied by 0.9 and
						 // is now divided by 0.9, with sign +1 by 1.1.
						 threshFactors[i][j] /= 1 + sign / 10.0f;
						 break;
					}
					oldGain = gain;
					threshFactors[i][j] += sign * threshFactors[i][j] / 10.0f;
				}
				while(++c < 100);
				if(c == 100) log.append("CAUTION, optimal threshold not found!", 2);
//again thresholding, that the original Signal is not destroyed
				ToolboxSignal.copy(g, gCopy);
//get back the original wavelet Signal (thresholding works directly on this Signal)
				ToolboxWavelet.copy(wTransform, wTransformCopy);
				ToolboxWavelet.copy(wTransformTemp, wTransformCopy);
//at the same time perform wavelet thresholding
				for(k = 0; k < wTransformTemp.performedIterations; k++)
					for(l = 0; l < wTransformTemp.M; l++)
						ToolboxSignal.threshold(wTransformTemp.w[k][l], -sigmaJL[k][l] * threshFactors[k][l], sigmaJL[k][l] * threshFactors[k][l]);
				ToolboxSignal.threshold(wTransformTemp.s, -sigmaS * 3, sigmaS * 3);

				for(k = 0; k < wTransform.performedIterations; k++)
					for(l = 0; l < wTransform.M; l++)
						oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);

				oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 				wToolbox.transformInverse(wTransform, g);

				gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
				// wGain equals final SER minus the SER after Fourier filtering, the share owed to
				// the wavelet step.
				wGain = gain + initialSER - afterFourierSER;
				log.append("Best thresholdFactor" + i + j + "= " + threshFactors[i][j] + "  Best gain= " + gain + "dB."
									+ "  Gain by w-shrinkage= " + wGain, 1);
			}
		}
   }

//forward numerical optimization with oracle shrinkage
   private static void forwardOracle(Signal g, Signal inverseFilter, Signal reference, float sigma,
									 SignalWavelet wTransform, SignalWavelet wTransformTemp,
									 ToolboxWavelet wToolbox)
   {
		// Same per-band search as forward, but the tuned quantity is the shrinkage sigma itself
		// and the oracle is the reference's wavelet coefficients; after all bands, sigmaS is tuned
		// the same way, and g ends holding the inverse transform made with every chosen value.
		LogSingleton log = LogSingleton.getInstance();
		int i, j, k, l, c;
		float[][]
			sigmaJL = new float[wTransform.J][wTransform.M];
		float
			gain,
			wGain,
			oldGain,
			sigmaS;
		SignalWavelet wTransformCopy, wTransformReferenceCopy;
		//optimization
		float
			initialSER = ToolboxSignal.calculateSER(g, reference),
			afterFourierSER;
		boolean
			signChanged;
		float sign;
		Signal
			refCopy;
		log.append("SER before searching thresh factors: " + initialSER + "dB.", 0);
// before optimization apply the inverse filter in fourier space
		ToolboxSignal.multiply(g, inverseFilter);
		afterFourierSER = ToolboxSignal.calculateSER(g, reference);
// now transform the inverse filter into wavelet space
		wToolbox.transform(inverseFilter, wTransformTemp, wTransformTemp.J);
//define sigma for each wavelet scale individually
		for(j = 0; j < wTransform.J; j++)
			for(l = 0; l < wTransform.M; l++)
				sigmaJL[j][l] = (float) Math.sqrt(ToolboxSignal.norm2(wTransformTemp.w[j][l]))
							   * sigma * (float) Math.pow(2, (j + 1) * g.D);
		sigmaS = (float) Math.sqrt(ToolboxSignal.norm2(wTransformTemp.s)) * sigma * (float) Math.pow(2, wTransform.J * g.D);

		sign = 1;
		signChanged = false;
		wTransformCopy = new SignalWavelet(g.N, wTransform.J);
		wTransformReferenceCopy = new SignalWavelet(reference.N, wTransform.J);
		refCopy = (Signal) reference.clone();
//calculate the wavelettransform of g
		wToolbox.transform(g, wTransformCopy, wTransformCopy.J);
		// The coefficients of g and of the reference clone are computed once here; each trial
		// copies them back instead of transforming again.
		wToolbox.transform(refCopy, wTransformReferenceCopy, wTransformReferenceCopy.J);
//init sigma for over different levels
		for(i = 0; i < wTransformTemp.J; i++)
		{
			// Bands are tuned one at a time in order; each trial uses the values already chosen
			// for earlier bands and the starting values for later ones.
			for(j = 0; j < wTransformTemp.M; j++)
			{
				c = 0;
				oldGain = 0;
				signChanged = false;
				sign = -1;
				do
				{
//get back the original wavelet Signal (thresholding works directly on this Signal)
					ToolboxWavelet.copy(wTransform, wTransformCopy);
					// wTransformTemp held the filter's coefficients only for the sigma formula;
					// from here it is overwritten with the reference coefficients at each trial.
					ToolboxWavelet.copy(wTransformTemp, wTransformReferenceCopy);
//at the same time perform wavelet thresholding
					for(k = 0; k < wTransform.performedIterations; k++)
						for(l = 0; l < wTransform.M; l++)
							oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);

					oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 				    wToolbox.transformInverse(wTransform, g);
					gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
					log.append("SER gain for sigmajl" + i + j + "= " + sigmaJL[i][j] + ": "
										+ gain + "dB.", 0);
					if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
					{
						sign = -sign;
						signChanged = true;
					}
					else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
					{
						 sigmaJL[i][j] /= 1 + sign / 10.0f;
						 break;
					}
					oldGain = gain;
					sigmaJL[i][j] += sign * sigmaJL[i][j] / 10.0f;
				}
				while(++c < 100);
				if(c == 100) log.append("CAUTION, optimal sigmaJL not found!", 2);
				// The chosen values are applied once more, because the trial that caused the break
				// left g with a worse result.
				ToolboxWavelet.copy(wTransform, wTransformCopy);
				ToolboxWavelet.copy(wTransformTemp, wTransformReferenceCopy);
//at the same time perform wavelet thresholding
				for(k = 0; k < wTransform.performedIterations; k++)
					for(l = 0; l < wTransform.M; l++)
							oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);
				oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 				wToolbox.transformInverse(wTransform, g);

				gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
				wGain = gain + initialSER - afterFourierSER;
				log.append("Best sigmajl" + i + j + "= " + sigmaJL[i][j] + "  Best gain= " + gain + "dB."
									+ "  Gain by w-shrinkage= " + wGain, 1);
			}
		}
//init sigmaS
		c = 0;
		// The scaling sigma search runs after all bands, with every band sigma at its chosen
		// value.
		oldGain = 0;
		signChanged = false;
		sign = -1;
		do
		{
//get back the original wavelet Signal (thresholding works directly on this Signal)
			ToolboxWavelet.copy(wTransform, wTransformCopy);
			ToolboxWavelet.copy(wTransformTemp, wTransformReferenceCopy);
//at the same time perform wavelet thresholding
			for(k = 0; k < wTransform.performedIterations; k++)
				for(l = 0; l < wTransform.M; l++)
						oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);
			oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 			wToolbox.transformInverse(wTransform, g);
			gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
			log.append("SER gain for sigmaS= " + sigmaS + ": "
								+ gain + "dB.", 0);
			if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
			{
				sign = -sign;
				signChanged = true;
			}
			else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
			{
				 sigmaS /= 1 + sign / 10.0f;
				 break;
			}
			oldGain = gain;
			sigmaS += sign * sigmaS / 10.0f;
		}
		while(++c < 100);
		if(c == 100) log.append("CAUTION, optimal sigmaS not found!", 2);
		ToolboxWavelet.copy(wTransform, wTransformCopy);
		ToolboxWavelet.copy(wTransformTemp, wTransformReferenceCopy);
//at the same time perform wavelet thresholding
		for(k = 0; k < wTransform.performedIterations; k++)
			for(l = 0; l < wTransform.M; l++)
					oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);
		oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 		wToolbox.transformInverse(wTransform, g);

		gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
		wGain = gain + initialSER - afterFourierSER;
		log.append("Best sigmaS= " + sigmaS + "  Best gain= " + gain + "dB."
									+ "  Gain by w-shrinkage= " + wGain, 1);
   }

//forward combination with RLS_Oracle
   private static void forwardRLSOracle(Signal g, Signal inverseFilter, Signal h, Signal reference, float sigma, SignalWavelet wTransform, SignalWavelet wTransformTemp, ToolboxWavelet wToolbox)
   {
		// Variant of forwardOracle whose oracle is a Fourier estimate built from the unfiltered g
		// with a Laplacian-squared term of fixed weight 0.01, so the reference serves only to
		// score gains.
		LogSingleton log = LogSingleton.getInstance();
		int i, j, k, l, c;
		float[][]
			sigmaJL = new float[wTransform.J][wTransform.M];
		float
			gain,
			wGain,
			oldGain,
			sigmaS;
		SignalWavelet wTransformCopy, wTransformOracle;
		//optimization
		float
			initialSER = ToolboxSignal.calculateSER(g, reference),
			afterFourierSER;
		boolean
			signChanged;
		float sign;
		Signal
			rlsOracle;
		log.append("SER before searching thresh factors: " + initialSER + "dB.", 0);
//first perform rls-oracle filter and get optimal equalization values
		float lambda = 1.0e-2f;
		SignalSureEstimation.getOptimalLambda(g, h, sigma);
		// rlsOracle is built before g is multiplied by inverseFilter, so it comes from the raw
		// Fourier data; moving that multiply above this block would build it from filtered data.
		rlsOracle = (Signal) h.clone();
		ToolboxSignal.multiplyConj(rlsOracle, h);
		ToolboxSignal.addLaplacianSquare2D3D(rlsOracle, lambda);
		ToolboxSignal.inverseStable(rlsOracle, lambda / 1000);
		ToolboxSignal.multiplyConj(rlsOracle, h);
		ToolboxSignal.multiply(rlsOracle, g);
// before optimization apply the inverse filter in fourier space
		ToolboxSignal.multiply(g, inverseFilter);
		afterFourierSER = ToolboxSignal.calculateSER(g, reference);
// now transform the inverse filter into wavelet space
		wToolbox.transform(inverseFilter, wTransformTemp, wTransformTemp.J);
//define sigma for each wavelet scale individually
		for(j = 0; j < wTransform.J; j++)
			for(l = 0; l < wTransform.M; l++)
				sigmaJL[j][l] = (float) Math.sqrt(ToolboxSignal.norm2(wTransformTemp.w[j][l]))
							   * sigma * (float) Math.pow(2, (j + 1) * g.D);
		sigmaS = (float) Math.sqrt(ToolboxSignal.norm2(wTransformTemp.s)) * sigma * (float) Math.pow(2, wTransform.J * g.D);

		sign = 1;
		signChanged = false;
		wTransformCopy = new SignalWavelet(g.N, wTransform.J);
		wTransformOracle = new SignalWavelet(rlsOracle.N, wTransform.J);
//calculate the wavelettransform of g
		wToolbox.transform(g, wTransformCopy, wTransformCopy.J);
		// The oracle's coefficients replace the filter's in wTransformTemp at every trial, the
		// same role the reference coefficients play in forwardOracle.
		wToolbox.transform(rlsOracle, wTransformOracle, wTransformOracle.J);
//init sigma for over different levels
		for(i = 0; i < wTransformTemp.J; i++)
		{
			for(j = 0; j < wTransformTemp.M; j++)
			{
				c = 0;
				oldGain = 0;
				signChanged = false;
				sign = -1;
				do
				{
//get back the original wavelet Signal (thresholding works directly on this Signal)
					ToolboxWavelet.copy(wTransform, wTransformCopy);
					ToolboxWavelet.copy(wTransformTemp, wTransformOracle);
//at the same time perform wavelet thresholding
					for(k = 0; k < wTransform.performedIterations; k++)
						for(l = 0; l < wTransform.M; l++)
							oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);

					oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 				    wToolbox.transformInverse(wTransform, g);
					gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
					log.append("SER gain for sigmajl" + i + j + "= " + sigmaJL[i][j] + ": "
										+ gain + "dB.", 0);
					if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
					{
						sign = -sign;
						signChanged = true;
					}
					else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
					{
						 sigmaJL[i][j] /= 1 + sign / 10.0f;
						 break;
					}
					oldGain = gain;
					sigmaJL[i][j] += sign * sigmaJL[i][j] / 10.0f;
				}
				while(++c < 100);
				if(c == 100) log.append("CAUTION, optimal sigmaJL not found!", 2);
				ToolboxWavelet.copy(wTransform, wTransformCopy);
				ToolboxWavelet.copy(wTransformTemp, wTransformOracle);
//at the same time perform wavelet thresholding
				for(k = 0; k < wTransform.performedIterations; k++)
					for(l = 0; l < wTransform.M; l++)
							oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);

				oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 				wToolbox.transformInverse(wTransform, g);

				gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
				wGain = gain + initialSER - afterFourierSER;
				log.append("Best sigmajl" + i + j + "= " + sigmaJL[i][j] + "  Best gain= " + gain + "dB."
									+ "  Gain by w-shrinkage= " + wGain, 1);
			}
		}
		c = 0;
		oldGain = 0;
		signChanged = false;
		sign = -1;
		do
		{
//get back the original wavelet Signal (thresholding works directly on this Signal)
			ToolboxWavelet.copy(wTransform, wTransformCopy);
			ToolboxWavelet.copy(wTransformTemp, wTransformOracle);
//at the same time perform wavelet thresholding
			for(k = 0; k < wTransform.performedIterations; k++)
				for(l = 0; l < wTransform.M; l++)
						oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);

			oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
 			wToolbox.transformInverse(wTransform, g);
			gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
			log.append("SER gain for sigmaS= " + sigmaS + ": "
								+ gain + "dB.", 0);
			if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
			{
				sign = -sign;
				signChanged = true;
			}
			else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
			{
				 sigmaS /= 1 + sign / 10.0f;
				 break;
			}
			oldGain = gain;
			sigmaS += sign * sigmaS / 10.0f;
		}
		while(++c < 100);
		if(c == 100) log.append("CAUTION, optimal sigmaS not found!", 2);
		ToolboxWavelet.copy(wTransform, wTransformCopy);
		ToolboxWavelet.copy(wTransformTemp, wTransformOracle);
//at the same time perform wavelet thresholding
		for(k = 0; k < wTransform.performedIterations; k++)
			for(l = 0; l < wTransform.M; l++)
					oracleThreshold(wTransform.w[k][l], wTransformTemp.w[k][l], sigmaJL[k][l]);
		oracleThreshold(wTransform.s, wTransformTemp.s, sigmaS);
		wToolbox.transformInverse(wTransform, g);

		gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
		wGain = gain + initialSER - afterFourierSER;
		log.append("Best sigmaS= " + sigmaS + "  Best gain= " + gain + "dB."
									+ "  Gain by w-shrinkage= " + wGain, 1);
  }


   /**
    * Soft-threshold variant: g is filtered in Fourier space and decomposed once; each trial
    * restores wTransform from that decomposition and soft-thresholds every band with its own
    * threshold, starting at 1, and the scaling band with thresholdS. Bands are tuned in order,
    * then thresholdS; here sign starts at +1, so the first step raises a threshold by 10%.
    */
   private static void forwardSoftThresh(Signal g, Signal inverseFilter, Signal reference, float sigma, SignalWavelet wTransform, SignalWavelet wTransformTemp, ToolboxWavelet wToolbox)
   {
		LogSingleton log = LogSingleton.getInstance();
		int i, j, k, l, c;
		float[][]
			threshold = new float[wTransform.J][wTransform.M];
		float
			thresholdS = 1,
			gain,
			wGain,
			oldGain = 0f;
		//optimization
		float
			initialSER = ToolboxSignal.calculateSER(g, reference),
			afterFourierSER;
		boolean signChanged;
		float sign;
		log.append("SER before searching thresh factors: " + initialSER + "dB.", 0);
// before optimization apply the inverse filter in fourier space
		ToolboxSignal.multiply(g, inverseFilter);
		afterFourierSER = ToolboxSignal.calculateSER(g, reference);

		//start with all thresholds at 1
//different threshold for each J and L
		sign = -1;
		signChanged = false;
		for(i = 0; i < threshold.length; i++)
			for(j = 0; j < threshold[i].length; j++)
				threshold[i][j] = 1;
		// wTransformTemp is the source of coefficients for every trial; wTransform is rebuilt from
		// it each time because softThreshold changes it in place.
		wToolbox.transform(g, wTransformTemp, wTransformTemp.J);
		for(k = 0; k < wTransformTemp.J; k++)
		{
			for(l = 0; l < wTransformTemp.M; l++)
			{
				c = 0;
				oldGain = 0;
				signChanged = false;
				sign = 1;
				do
				{
//get back the original wavelet Signal (thresholding works directly on this Signal)
					ToolboxWavelet.copy(wTransform, wTransformTemp);
//at the same time perform wavelet thresholding
					for(i = 0; i < wTransform.performedIterations; i++)
						for(j = 0; j < wTransform.M; j++)
							ToolboxSignal.softThreshold(wTransform.w[i][j], threshold[i][j]);
					ToolboxSignal.softThreshold(wTransform.s, thresholdS);
				    wToolbox.transformInverse(wTransform, g);
					gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
					log.append("SER gain for thresholdjl" + k + l + "= " + threshold[k][l] + ": "
										+ gain + "dB.", 0);
					if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
					{
						sign = -sign;
						signChanged = true;
					}
					else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
					{
						 threshold[k][l] /= 1 + sign / 10.0f;
						 break;
					}
					oldGain = gain;
					threshold[k][l] += sign * threshold[k][l] / 10.0f;
				}
				while(++c < 100);
				if(c == 100) log.append("CAUTION, optimal sigmaJL not found!", 2);
				ToolboxWavelet.copy(wTransform, wTransformTemp);
//at the same time perform wavelet thresholding
				for(i = 0; i < wTransform.performedIterations; i++)
					for(j = 0; j < wTransform.M; j++)
						ToolboxSignal.softThreshold(wTransform.w[i][j], threshold[i][j]);
 				wToolbox.transformInverse(wTransform, g);
				gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
				wGain = gain + initialSER - afterFourierSER;
				log.append("Best thresholdjl" + k + l + "= " + threshold[k][l] + "  Best gain= " + gain + "dB."
									+ "  Gain by soft threshold= " + wGain, 1);
			}
		}
		//now optimize thresholdS
		c = 0;
		// thresholdS is searched last, with every band threshold at its chosen value.
		oldGain = 0;
		signChanged = false;
		sign = 1;
		do
		{
//get back the original wavelet Signal (thresholding works directly on this Signal)
			ToolboxWavelet.copy(wTransform, wTransformTemp);
//at the same time perform wavelet thresholding
			for(k = 0; k < wTransform.performedIterations; k++)
				for(l = 0; l < wTransform.M; l++)
					ToolboxSignal.softThreshold(wTransform.w[k][l], threshold[k][l]);
			ToolboxSignal.softThreshold(wTransform.s, thresholdS);
			wToolbox.transformInverse(wTransform, g);
			gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
			log.append("SER gain for thresholdS= " + thresholdS + ": "
								+ gain + "dB.", 0);
			if((gain - oldGain < 0 || gain - oldGain == 0) && !signChanged)
			{
				sign = -sign;
				signChanged = true;
			}
			else if((gain - oldGain < 0 || gain - oldGain == 0) && signChanged)
			{
				 thresholdS /= 1 + sign / 10.0f;
				 break;
			}
			oldGain = gain;
			thresholdS += sign * thresholdS / 10.0f;
		}
		while(++c < 100);
		if(c == 100) log.append("CAUTION, optimal sigmaJL not found!", 2);
		ToolboxWavelet.copy(wTransform, wTransformTemp);
//at the same time perform wavelet thresholding
		for(k = 0; k < wTransform.performedIterations; k++)
			for(l = 0; l < wTransform.M; l++)
				ToolboxSignal.softThreshold(wTransform.w[k][l], threshold[k][l]);
		wToolbox.transformInverse(wTransform, g);
		gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
		wGain = gain + initialSER - afterFourierSER;
		log.append("Best thresholdS= " + thresholdS + "  Best gain= " + gain + "dB."
									+ "  Gain by soft threshold= " + wGain, 1);
   }

//oracle on a signal
   private static void oracleThreshold(Signal s1, Signal s2, float sigma)
   {
		LogSingleton log = LogSingleton.getInstance();
	   // The guards only log and return, leaving s1 unchanged, so callers get no error result.
	   if(s1 == null || s2 == null || !s1.isReal)
	   {
		  log.append("null", 2);
		   return;
	   }
		if(!ToolboxSignal.checkCompatibility(s1, s2))
		{
			log.append("incomp", 2);
			return;
		}

		// Wiener-style gain per sample: s1 is scaled by s2²/(s2²+sigma²). With s2 = 3 and sigma =
		// 1 the factor is 0.9; s2 = 0 with nonzero sigma zeroes the sample; s2 = 0 with sigma = 0
		// gives 0/0, which is NaN in float arithmetic.
		for(int i = 0; i < s1.extLength; i++)
			s1.array[i]
			   *= s2.array[i] * s2.array[i] / (s2.array[i] * s2.array[i] + sigma * sigma);
   }

   /**
    * Stores the four fields as strings under keys prefixed ForWaRDTest; loadParameters reads the
    * same keys.
    */
   public void saveParameters(Properties properties)
   {
       properties.setProperty("ForWaRDTestWIterations", wIterations + "");
       properties.setProperty("ForWaRDTestTau", tau + "");

       properties.setProperty("ForWaRDTestWaveShape", waveShape + "");
       properties.setProperty("ForWaRDTestRegularization", regularization + "");
   }
/**
 * Loads program parameters from properties.
 * @param	properties properties to load from
 */
    public void loadParameters(Properties properties)
    {
		// Each key falls back to the current field value, so missing keys leave fields unchanged;
		// malformed text throws NumberFormatException, and no range check is done here.
		String s;
//wIterations
       s = properties.getProperty("ForWaRDTestWIterations", wIterations + "");
       wIterations = Integer.parseInt(s);

//tau
       s = properties.getProperty("ForWaRDTestTau", tau + "");
       tau = Float.parseFloat(s);

//regularization
       s = properties.getProperty("ForWaRDTestRegularization", regularization + "");
       regularization = Integer.parseInt(s);

//waveShape
       s = properties.getProperty("ForWaRDTestWaveShape", waveShape + "");
       waveShape = Integer.parseInt(s);
	}

	/**
	 * Parse calls throw NumberFormatException on text the verifier has not accepted; the combo
	 * indices become the wavelet shape and regularization codes.
	 */
	public void getParameters()
	{
       wIterations = Integer.parseInt(jTextFieldWIterations.getText());
       tau = Float.parseFloat(jTextFieldTau.getText());

       waveShape = jComboBoxWaveShape.getSelectedIndex();
       regularization = jComboBoxRegularization.getSelectedIndex();

    }
/**
 * Sets shortcut variables and updates GUI.
 */
   public void updateGUI()
   {
	   // setSelectedIndex throws IllegalArgumentException for an index below -1 or past the last
	   // item, so a loaded waveShape above 4 or regularization above 1 fails here.
	   jTextFieldWIterations.setText(wIterations + "");
	   jTextFieldTau.setText(tau + "");
	    jComboBoxWaveShape.setSelectedIndex(waveShape);
	    jComboBoxRegularization.setSelectedIndex(regularization);
   }
/**
 * Reset all variables with their initial values.
 */
    public void reset()
    {
        // Reset values differ from the field initializers (3 iterations, shape 4, Laplacian), and
        // the widgets are not refreshed here; updateGUI does that.
        wIterations = 1;
        waveShape = 0;
        regularization = 0;
        tau = 0.0001f;
    }

	/**
	 * Accepts wavelet iterations as an integer from MIN_W_ITERATIONS to MAX_W_ITERATIONS (1 to 20)
	 * and tau as a float from 0 to 100; any other component passes unchecked.
	 */
	class MyVerifier  extends AbstractVerifier
	{
		protected boolean checkField(JComponent input, boolean changeIt)
		{
			if(input == jTextFieldWIterations)
				return checkIntField(TestForWaRD.this.getName(), jLabelWIterations.getText(),
								  jTextFieldWIterations, MIN_W_ITERATIONS,
								  MAX_W_ITERATIONS, 1, changeIt);
			if(input == jTextFieldTau)
				return checkFloatField(TestForWaRD.this.getName(), jLabelTau.getText(),
								  jTextFieldTau, 0.0f,
								  100.0f, 0.0001f, changeIt);
			return true;
		}
	}
}
