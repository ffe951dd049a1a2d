/*
 * Computes and writes out curves for choosing the weight lambda of a regularised deconvolution
 * filter conj(H)·G / (|H|² + lambda·|L|²), where L is the spectrum of a Laplacian. process
 * transforms the image and PSF to the Fourier domain, then does one of three things: writes the
 * true error against a reference spectrum with its first and second lambda-derivatives (oracle),
 * writes a noise-based risk estimate and its derivatives over a lambda grid, or refines lambda by
 * Newton iteration. Each curve goes to a MatlabWriter as a named array. Settings live in plain
 * fields, which getParameters fills from the Swing panel and loadParameters fills from Properties;
 * one of them must run before process for the user's choices to take effect.
 */
package elmeto.deprecated;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;

import ij.IJ;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.SignalWavelet;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.ToolboxWavelet;
import toolbox.gui.AbstractVerifier;
import toolbox.gui.LogSingleton;

/**
 * This algorithm estimates and draws the basic functions for the calculation of
 * lambda. The plotted values are: lambda and either the oracle risk with its
 * derivate and second derivate (oracle option), or the estimated risk with its
 * derivate and second derivate. If lambda estimation is enabled, lambda is
 * calculated iteratively instead of drawing the estimated risk.
 * 
 */
public class SureLambdaEstimation extends AbstractAlgorithm implements ItemListener{
	private JPanel jPanel = null;
	private JPanel jPanelSigma = null;
	private JPanel jPanelLambda = null;
	private TitledBorder titledBorderLambda = null;
	private TitledBorder titledBorderSigma = null;
	private JLabel jLabelSigma = null;
	private JLabel jLabelUnitSigma = null;
	private JTextField jTextFieldSigma = null;
	private JLabel jLabelStartLambda = null;
	private JLabel jLabelUnitStartLambda = null;
	private JTextField jTextFieldStartLambda = null;
	private JLabel jLabelEndLambda = null;
	private JLabel jLabelUnitEndLambda = null;
	private JTextField jTextFieldEndLambda = null;
	private JLabel jLabelNumberSteps = null;
	private JLabel jLabelUnitNumberSteps = null;
	private JTextField jTextFieldNumberSteps = null;
	private JCheckBox jCheckBoxOracle = null;
	private JCheckBox jCheckBoxEstimateSigma = null;
	private JCheckBox jCheckBoxEstimateLambda = null;
	
	/**
	 * Mode flags read by process: oracle takes precedence, and estimateLambda only matters when
	 * oracle is off.
	 */
	private boolean oracle = false;
	private boolean estimateSigma = false;	
	private boolean estimateLambda = false;
	private float sigma = 0;
	private float startLambda = 0;
	private float endLambda = 1;
	private int numberSteps = 10;
	/**
	 * Filled by drawOracleError, one entry per lambda step, and only read afterwards by the two
	 * oracle draw methods, so it must be computed before they run.
	 */
	private float oracleErrorDerivate[] = null;
	private float oracleErrorSecondDerivate[] = null;
	
	/**
	 * Bounds used by MyVerifier to range-check the text fields; the step count may be 0, which
	 * produces empty arrays.
	 */
	private float MIN_SIGMA = 0;
	private float MAX_SIGMA = 100;
	private float MIN_START_LAMBDA = 0;
	private float MAX_START_LAMBDA = 100;
	private float MIN_END_LAMBDA = 0;
	private float MAX_END_LAMBDA = 100;
	private int MIN_NUMBER_STEPS = 0;
	private int MAX_NUMBER_STEPS = 100000000;

	private MyVerifier verifier = new MyVerifier();
	
	/**
	 * Dispatches on the component being validated; each of the four numeric text fields is checked
	 * against its own MIN/MAX pair, and any other component passes.
	 */
	class MyVerifier extends AbstractVerifier {
		protected boolean checkField(JComponent input, boolean changeIt) {
			if (input == jTextFieldSigma)
				return
					checkFloatField(
						SureLambdaEstimation.this.getName(),
						jLabelSigma.getText(),
						jTextFieldSigma,
						MIN_SIGMA,
						MAX_SIGMA,
						0,
						changeIt);
			else if (input == jTextFieldStartLambda)
				return
					checkFloatField(
						SureLambdaEstimation.this.getName(),
						jLabelStartLambda.getText(),
						jTextFieldStartLambda,
						MIN_START_LAMBDA,
						MAX_START_LAMBDA,
						0,
						changeIt);
			else if (input == jTextFieldEndLambda)
				return
					checkFloatField(
						SureLambdaEstimation.this.getName(),
						jLabelEndLambda.getText(),
						jTextFieldEndLambda,
						MIN_END_LAMBDA,
						MAX_END_LAMBDA,
						0,
						changeIt);
			else if (input == jTextFieldNumberSteps)
				return
					checkIntField(
						SureLambdaEstimation.this.getName(),
						jLabelNumberSteps.getText(),
						jTextFieldNumberSteps,
						MIN_NUMBER_STEPS,
						MAX_NUMBER_STEPS,
						10,
						changeIt);
			else
				return true;
		}
	}

	/**
	 * Builds a root panel holding the Oracle checkbox, a Sigma panel and a Lambda panel; the text
	 * fields start from the current field values.
	 */
	public SureLambdaEstimation() {
		jPanel = new JPanel();
		jPanel.setLayout(gbLayout);
		jPanel.setName("jPanelSureLambdaEstimation");
		
		jPanelSigma = new JPanel();
		jPanelLambda = new JPanel();
		jPanelSigma.setLayout(gbLayout);
		jPanelLambda.setLayout(gbLayout);
		// Both borders are created with the title "Parameters" and then renamed, so only the
		// setTitle text is shown.
		titledBorderLambda =
			BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
				"Parameters",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				null,
				null);
		titledBorderLambda.setTitle("Lambda Configuration");
		jPanelLambda.setBorder(titledBorderLambda);
		
		titledBorderSigma =
		BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			"Parameters",
			TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION,
			null,
			null);
		titledBorderSigma.setTitle("Sigma Configuration");
		jPanelSigma.setBorder(titledBorderSigma);
		
		jLabelSigma = new JLabel();
		jLabelStartLambda = new JLabel();
		jLabelEndLambda = new JLabel();
		jLabelNumberSteps = new JLabel();
		jLabelUnitSigma = new JLabel();
		jLabelUnitStartLambda = new JLabel();
		jLabelUnitEndLambda = new JLabel();
		jLabelUnitNumberSteps = new JLabel();
		jTextFieldSigma = new JTextField();
		jTextFieldStartLambda = new JTextField();
		jTextFieldEndLambda = new JTextField();
		jTextFieldNumberSteps = new JTextField();
		jCheckBoxOracle = new JCheckBox();
		jCheckBoxEstimateSigma = new JCheckBox();
		jCheckBoxEstimateLambda = new JCheckBox();
		
		jLabelSigma.setText("Sigma: ");
		jLabelStartLambda.setText("Starting Lambda: ");
		jLabelEndLambda.setText("Ending Lambda: ");
		jLabelNumberSteps.setText("Number of Steps: ");
		jLabelUnitSigma.setText("");
		jLabelUnitStartLambda.setText("");
		jLabelUnitEndLambda.setText("");
		jLabelUnitNumberSteps.setText("");
		jTextFieldSigma.setText("" + sigma);
		jTextFieldStartLambda.setText("" + startLambda);
		jTextFieldEndLambda.setText("" + endLambda);
		jTextFieldNumberSteps.setText("" + numberSteps);
		// One shared verifier instance serves all four fields; it tells them apart by reference.
		jTextFieldSigma.setInputVerifier(verifier);
		jTextFieldStartLambda.setInputVerifier(verifier);
		jTextFieldEndLambda.setInputVerifier(verifier);
		jTextFieldNumberSteps.setInputVerifier(verifier);
		jCheckBoxOracle.setText("Oracle");
		jCheckBoxEstimateSigma.setText("Estimate Sigma");
		jCheckBoxEstimateLambda.setText("Estimate Lambda");
		
		// Item events drive itemStateChanged, which enables or disables the dependent widgets;
		// updateGUI relies on this.
		jCheckBoxOracle.addItemListener(this);
		jCheckBoxEstimateSigma.addItemListener(this);
		jCheckBoxEstimateLambda.addItemListener(this);
		
		// add the jCheckBoxOracle to jPanel;
		addComponent(jPanel, 0, 0, 1, 1, 5, jCheckBoxOracle);
		addComponent(jPanel, 1, 0, 1, 1, 5, jPanelSigma);
		// The shared gbConstraints is changed and re-applied to the panel just added, so the Sigma
		// panel fills horizontally.
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbLayout.setConstraints(jPanelSigma, gbConstraints);
		addComponent(jPanel, 2, 0, 1, 1, 5, jPanelLambda);
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Only the Lambda panel gets non-zero weights, so it takes any extra space in the root
		// panel.
		gbConstraints.weightx = 100;
		gbConstraints.weighty = 100;
		gbLayout.setConstraints(jPanelLambda, gbConstraints);

		// add the jCheckBoxEstimateSigma to jPanelSigma;
		addComponent(jPanelSigma, 0, 0, 1, 1, 5, jCheckBoxEstimateSigma);		
		addTextFieldLine(jPanelSigma, 1, 0.0, jLabelSigma, jTextFieldSigma, jLabelUnitSigma);
		
		// add the jCheckBoxEstimateLambda to jPanelLambda;
		addComponent(jPanelLambda, 0, 0, 1, 1, 5, jCheckBoxEstimateLambda);		
		addTextFieldLine(jPanelLambda, 1, 0.0, jLabelStartLambda, jTextFieldStartLambda, jLabelUnitStartLambda);
		addTextFieldLine(jPanelLambda, 2, 0.0, jLabelEndLambda, jTextFieldEndLambda, jLabelUnitEndLambda);
		addTextFieldLine(jPanelLambda, 3, 0.0, jLabelNumberSteps, jTextFieldNumberSteps, jLabelUnitNumberSteps);
	}

	public JPanel getJPanel() {
		return jPanel;
	}

	public String getName() {
		return "Sure Lambda Estimation";
	}

	/**
	 * g and h are transformed in place and g is inverse-transformed at the end, so callers get g
	 * back in the spatial domain, but its contents depend on the path taken (the oracle path
	 * leaves the last deconvolved estimate in g). h stays in the Fourier domain.
	 */
	public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
		float usedSigma = 0;
		
		ToolboxFourier fftToolbox = new ToolboxFourier(g.N, parameters.useFFTW, parameters.wisdomFileName);

		// calculate fft of signal.
		LogSingleton log = LogSingleton.getInstance();
		
		MatlabWriter mWriter = new MatlabWriter(parameters.nameSERFolder, "SureLambdaEstimation");
		mWriter.openFile();
		
		log.start("fft of image and PSF", 0);
		// From here on g and h hold spectra; every risk helper below reads them as interleaved
		// real/imaginary pairs.
		fftToolbox.forwardDFT(g);
		log.setProgressLength(30);
		fftToolbox.forwardDFT(h);
		log.setProgressLength(35);
		log.acknowledge(0);

		// draw oracle error if oracle avaliable.
		if (oracle && reference != null) {
			// draw oracle error.
			if (!drawOracleError(g, h, reference, startLambda, endLambda, numberSteps, mWriter, fftToolbox)) {
				// Returning before closeFile leaves the MatlabWriter file open.
				return false;
			}
			// draw oracle error derivate.
			drawOracleErrorDerivate(mWriter);
			// draw oracle error second derivate.
			drawOracleErrorSecondDerivate(mWriter);
		}
		else if (oracle && reference == null) {
			// if there is no reference signal, the options can not be done.
			IJ.error("The oracle option needs a reference image.");
		}
		
		// estimate sigma.
		if (!estimateSigma)
			usedSigma = sigma;
		else {
			// sigma estimation enabled.
			usedSigma = estimateSigma(g, parameters.useFFTW, parameters.wisdomFileName);
			// The estimate is taken from a clone of g, so g is not altered here.
			log.append("Using estimated sigma: " + usedSigma, 1);
		}
		
		// With oracle on, neither branch runs; if the reference was missing, only the error
		// message appears and no curves are written.
		if (!oracle && !estimateLambda) {
			// estimate lambda.
			drawEstimatedRisk(g, h, startLambda, endLambda, numberSteps, usedSigma, mWriter);
			// estimate lambda derivative.
			drawEstimatedRiskDerivate(g, h, startLambda, endLambda, numberSteps, usedSigma, mWriter);
			// estimate lambda second derivative.
			drawEstimatedRiskSecondDerivate(g, h, startLambda, endLambda, numberSteps, usedSigma, mWriter);
		} else if (!oracle && estimateLambda) {
			// estimate lambda with Newton's method on the risk derivate.
			float lambda = (float)0.00015 * usedSigma * usedSigma;
			// Newton iteration on the risk derivative: lambda ← lambda − R'(lambda)/R''(lambda),
			// starting at 0.00015·sigma²; for sigma 10 that start is 0.015. The loop has no
			// iteration cap and stops once the relative change falls to 0.1% or less.
			int i = 0;
			float oldLambda;
			// The Laplacian spectrum is built once here and reused for every iteration.
			Signal laplacian = new Signal(g.N);
			ToolboxSignal.laplacian2D3D(laplacian);
			do {
				oldLambda = lambda;
				lambda = lambda - calculateRiskDerivate(g, h, laplacian, lambda, usedSigma) / calculateRiskSecondDerivate(g, h, laplacian, lambda, usedSigma);
				log.appendWithTime("iteration " + i + ", lambda=" + lambda, 1);
				i++;
			} while (Math.abs((oldLambda - lambda) / lambda) > 0.001f);
		}
		// calculate fftinverse of signal.
		log.start("inverse fft", 0);
		// Runs on every path that reaches this point, including the oracle-without-reference case.
		fftToolbox.inverseDFT(g);
		log.setProgressLength(80);
		log.acknowledge(0);

		// close file.
		mWriter.closeFile();

		return true;
	}
	
	/**
	 * Writes the lambda grid, then for each lambda rebuilds the filtered spectrum in g and writes
	 * its error against the reference spectrum, filling the derivative arrays along the way. g and
	 * h are left modified: g holds the estimate for the last lambda and h the last denominator.
	 */
	private boolean drawOracleError(Signal g, Signal h, Signal reference,
			float startLambda, float endLambda, int numberSteps, MatlabWriter mWriter, ToolboxFourier fftToolbox) {
		// calc step.
		LogSingleton log = LogSingleton.getInstance();
		// The grid excludes endLambda: with start 0, end 1 and 10 steps the values are 0, 0.1, …,
		// 0.9.
		float lambdaStep = (endLambda - startLambda) / numberSteps;
		mWriter.newArray("lambda");
		for (int i = 0; i < numberSteps; i++) {
			float lambda = startLambda + lambdaStep * i;
			mWriter.addValue(lambda);
		}
		
		// for plotting the oracle risk derivate and second derivate, the source is needed.
		oracleErrorDerivate = new float[numberSteps];
		oracleErrorSecondDerivate = new float[numberSteps];
		
		// calc the fft for the reference.
		fftToolbox.forwardDFT(reference);
		// The reference must be in the Fourier domain to be compared with g and to feed the
		// derivative formulas.
		log.setProgressLength(40);
		
		// save state of g and h.
		Signal hCopy = (Signal)h.clone();
		// gCopy and hCopy keep the plain spectra Y and H that the derivative helpers need, before
		// g and h are overwritten.
		Signal gCopy = (Signal)g.clone();
		
		// g = g * conj(h), h = |h|^2.
		ToolboxSignal.multiplyConj(g, h);
		// h now holds |H|², which is real.
		ToolboxSignal.multiplyConj(h, h);
		
		// kept to restore g and h in every step.
		Signal ghT = (Signal)g.clone();
		// ghT and hhT are restored into g and h at every step so each lambda starts from the same
		// numerator and denominator, not from the previous step's result.
		Signal hhT = (Signal)h.clone();
		
		// for the oracle risk derivate and second derivate plotting.
		Signal laplacian = new Signal(g.N);
		ToolboxSignal.laplacian2D3D(laplacian);
		
		mWriter.newArray("oracleRisk");
		for (int i = 0; i < numberSteps; i++) {
			float lambda = startLambda + lambdaStep * i;
			// copy writes the second argument into the first, resetting g and h.
			ToolboxSignal.copy(g, ghT);
			ToolboxSignal.copy(h, hhT);
			// h becomes |H|² + lambda·|L|², the filter denominator.
			ToolboxSignal.addLaplacianSquare2D3D(h, lambda);
			// calc aux = fft(image)*fft(PSF)/(abs(fft(PSF)^2)+lambda*abs(fft(laplacian)^2))
			ToolboxSignal.divideStable(g, h, 1e-7f);

			log.setProgressLength((int)(40 + 30.0f * i / numberSteps));
			// calc error
			float risk = ToolboxSignal.norm2Difference(g, reference)/g.length/g.length - ToolboxSignal.norm2(reference)/g.length/g.length;
			// Subtracting the reference energy removes the part of the error that does not depend
			// on lambda; both terms are divided by length² to keep the scale of the estimated
			// risk.
			mWriter.addValue(risk);
			log.appendWithTime("lambda: " + lambda + "  oracle risk: " + risk, 1);
			
			// calculate oracle risk derivate and second derivate.
			oracleErrorDerivate[i] = calculateOracleErrorDerivate(reference, g, gCopy, hCopy, laplacian, lambda);
			// Both derivatives are evaluated at the same lambda as the risk just written, so the
			// three arrays line up index by index.
			oracleErrorSecondDerivate[i] = calculateOracleErrorSecondDerivate(reference, g, gCopy, hCopy, laplacian, lambda);
		}

		return true;
	}

	/**
	 * Writes nothing if drawOracleError has not filled the array yet.
	 */
	private void drawOracleErrorDerivate(MatlabWriter mWriter) {
		if (mWriter == null || oracleErrorDerivate == null)
			return;
		mWriter.newArray("oracleRiskDerivate");
		for (int i = 0; i < oracleErrorDerivate.length; i++) {
			mWriter.addValue(oracleErrorDerivate[i]);
		}
	}
	
	/**
	 * Same guard as drawOracleErrorDerivate, for the second-derivative array.
	 */
	private void drawOracleErrorSecondDerivate(MatlabWriter mWriter) {
		if (mWriter == null || oracleErrorSecondDerivate == null)
			return;
		mWriter.newArray("oracleRiskSecondDerivate");
		for (int i = 0; i < oracleErrorSecondDerivate.length; i++) {
			mWriter.addValue(oracleErrorSecondDerivate[i]);
		}
	}
	
	/**
	 * Works on a clone because the wavelet transform would otherwise overwrite the caller's
	 * signal.
	 */
	private static float estimateSigma(Signal s, boolean useFftw, String wisdomFolder) {
		s = (Signal)s.clone();

		// *********************** Wavelet Toolbox *************************
		SignalWavelet wTransform = new SignalWavelet(s.N, 1);
		// A one-level wavelet decomposition; the sigma estimate is read from the resulting
		// coefficients by ToolboxWavelet.
		ToolboxWavelet wToolbox =
			new ToolboxWavelet(wTransform, 4, useFftw, wisdomFolder);

		// use wavelet transform to estimate the variance.
		wToolbox.transform(s, wTransform, 1);

		return wToolbox.estimateSigma(wTransform);
	}
		
	/**
	 * h is the fft of PSF
	 * g is the fft of the image
	 */
	private static boolean drawEstimatedRisk(Signal g, Signal h, float startLambda,
		float endLambda, int numberSteps, float sigma, MatlabWriter mWriter) {
		// Writes the lambda grid, then the estimated risk at each grid point. The grid uses the
		// same formula as drawOracleError, so the two runs produce identical lambda arrays.
		LogSingleton log = LogSingleton.getInstance();
		// for risk calculation.
		Signal laplacian = new Signal(h.N);
		// The Laplacian spectrum is rebuilt by each draw method rather than shared between them.
		ToolboxSignal.laplacian2D3D(laplacian);

		// calc step.
		float lambdaStep = (endLambda - startLambda) / numberSteps;
		mWriter.newArray("lambda");
		for (int i = 0; i < numberSteps; i++) {
			float lambda = startLambda + lambdaStep * i;
			mWriter.addValue(lambda);
		}

		mWriter.newArray("estimatedRisk");
		for (int i = 0; i < numberSteps; i++) {
			float lambda = startLambda + lambdaStep * i;
			float risk = calculateRisk(g, h, laplacian, lambda, sigma);
			mWriter.addValue(risk);
			log.appendWithTime("lambda: " + lambda + "  estimated risk: " + risk, 1);
		}

		return true;
	}
	
	/**
	 * Writes only the derivative curve; the lambda array written by drawEstimatedRisk serves as
	 * its x-axis.
	 */
	private static boolean drawEstimatedRiskDerivate(Signal g, Signal h, float startLambda,
		float endLambda, int numberSteps, float sigma, MatlabWriter mWriter) {
		LogSingleton log = LogSingleton.getInstance();
		// for risk derivate calculation.
		Signal laplacian = new Signal(h.N);
		ToolboxSignal.laplacian2D3D(laplacian);

		// calc step.
		float lambdaStep = (endLambda - startLambda) / numberSteps;
		mWriter.newArray("estimatedRiskDerivate");
		for (int i = 0; i < numberSteps; i++) {
			float lambda = startLambda + lambdaStep * i;
			float riskDerivate = calculateRiskDerivate(g, h, laplacian, lambda, sigma);
			mWriter.addValue(riskDerivate);
			log.appendWithTime("lambda: " + lambda + "  estimated risk derivate: " + riskDerivate, 1);
		}

		return true;
	}
	
	/**
	 * Writes only the second-derivative curve, on the same grid as the other two curves.
	 */
	private static boolean drawEstimatedRiskSecondDerivate(Signal g, Signal h, float startLambda,
		float endLambda, int numberSteps, float sigma, MatlabWriter mWriter) {
		LogSingleton log = LogSingleton.getInstance();
		// for risk derivate second calculation.
		Signal laplacian = new Signal(h.N);
		ToolboxSignal.laplacian2D3D(laplacian);

		// calc step.
		float lambdaStep = (endLambda - startLambda) / numberSteps;
		mWriter.newArray("estimatedRiskSecondDerivate");
		for (int i = 0; i < numberSteps; i++) {
			float lambda = startLambda + lambdaStep * i;
			float riskSecondDerivate = calculateRiskSecondDerivate(g, h, laplacian, lambda, sigma);
			mWriter.addValue(riskSecondDerivate);
			log.appendWithTime("lambda: " + lambda + "  estimated risk second derivate: " + riskSecondDerivate, 1);
		}

		return true;
	}
	
	/**
	 * Sums, over every frequency pair in the interleaved array, the per-frequency risk (|H|²|G|² +
	 * 2D(N·sigma² − |G|²)) / D² / N², where D = |H|² + lambda·|L|² and N is the signal length. g,
	 * h and laplacian must all be spectra of the same size.
	 */
	private static float calculateRisk(Signal g, Signal h, Signal laplacian, float lambda, float sigma) {
		double risk = 0.0;
		
		// extLength counts floats, two per complex value, hence the stride of 2.
		for (int i = 0; i < g.extLength; i += 2) {
			float gM2 = moduleSquare(g.array[i], g.array[i + 1]);
			float hM2 = moduleSquare(h.array[i], h.array[i + 1]);
			float lM2 = moduleSquare(laplacian.array[i], laplacian.array[i + 1]);

			// Accumulated in double to limit rounding across many frequencies; a frequency where D
			// is 0 makes the sum non-finite.
			risk += (hM2 * gM2 + 2 * (hM2 + lambda * lM2)
								* (g.length * sigma * sigma - gM2)) / (hM2 + lambda * lM2) / (hM2 + lambda * lM2)
								/ g.length / g.length;
		}
		
		return (float)risk;
	}
	
	/**
	 * Exact first lambda-derivative of the calculateRisk term: writing it as |H|²|G|²/D² +
	 * 2(N·sigma² − |G|²)/D and using dD/dlambda = |L|² gives 2|L|²(−|H|²|G|² + D(|G|² − N·sigma²))
	 * / D³.
	 */
	private static float calculateRiskDerivate(Signal g, Signal h, Signal laplacian, float lambda, float sigma) {
		double riskDerivate = 0.0;
		
		for (int i = 0; i < g.extLength; i += 2) {
			float gM2 = moduleSquare(g.array[i], g.array[i + 1]);
			float hM2 = moduleSquare(h.array[i], h.array[i + 1]);
			float lM2 = moduleSquare(laplacian.array[i], laplacian.array[i + 1]);

			riskDerivate += 2 * lM2 * (-hM2 * gM2 + (hM2 + lambda * lM2) * (gM2 - g.length * sigma * sigma)) /
								(hM2 + lambda * lM2) /
								(hM2 + lambda * lM2) / 
								(hM2 + lambda * lM2) / 
								g.length / g.length;
		}
		
		return (float)riskDerivate;
	}
	
	/**
	 * Exact second lambda-derivative of the same term: 4|L|⁴(1.5·|H|²|G|² + D(N·sigma² − |G|²)) /
	 * D⁴. Newton's method in process divides by this value.
	 */
	private static float calculateRiskSecondDerivate(Signal g, Signal h, Signal laplacian, float lambda, float sigma) {
		double riskSecondDerivate = 0.0;
		
		for (int i = 0; i < g.extLength; i += 2) {
			float gM2 = moduleSquare(g.array[i], g.array[i + 1]);
			float hM2 = moduleSquare(h.array[i], h.array[i + 1]);
			float lM2 = moduleSquare(laplacian.array[i], laplacian.array[i + 1]);

			riskSecondDerivate += 4 * lM2 * lM2 * (1.5 * hM2 * gM2 + (hM2 + lambda * lM2) * (-gM2 + g.length * sigma * sigma)) /
								  (hM2 + lambda * lM2) /
								  (hM2 + lambda * lM2) /
								  (hM2 + lambda * lM2) / 
								  (hM2 + lambda * lM2) / 
								  g.length / g.length;
		}
		
		return (float)riskSecondDerivate;
	}
	
	/**
	 * First lambda-derivative of the per-frequency true error |Y·conj(H)/D − X|², with Y from y, H
	 * from h, X from xorig and L from laplacian: 2|L|²(−|H|²|Y|² + Re(conj(X)·conj(H)·Y)·D) / D³.
	 * x only supplies the loop length and the normalisation.
	 */
	private static float calculateOracleErrorDerivate(Signal xorig, Signal x, Signal y, Signal h, Signal laplacian, float lambda) {
		double riskDerivate = 0.0;
		
		for (int i = 0; i < x.extLength; i += 2) {
			float yM2 = moduleSquare(y.array[i], y.array[i + 1]);
			float hM2 = moduleSquare(h.array[i], h.array[i + 1]);
			float lM2 = moduleSquare(laplacian.array[i], laplacian.array[i + 1]);
			// The sign flips on the imaginary parts pass conj(X) and conj(H) to realMult3.
			float real = realMult3(
							xorig.array[i], -xorig.array[i + 1], 
							h.array[i], -h.array[i + 1],
							y.array[i], y.array[i + 1]);
			
			riskDerivate += 2 * lM2 * (-hM2 * yM2  + real * (hM2 + lambda * lM2)) /
							(hM2 + lambda * lM2) / 
							(hM2 + lambda * lM2) / 
							(hM2 + lambda * lM2) / 
							x.length / x.length;
		}
		
		return (float)riskDerivate;
	}

	/**
	 * Second lambda-derivative of the same true error: 4|L|⁴(1.5·|H|²|Y|² −
	 * Re(conj(X)·conj(H)·Y)·D) / D⁴.
	 */
	private static float calculateOracleErrorSecondDerivate(Signal xorig, Signal x, Signal y, Signal h, Signal laplacian, float lambda) {
		double riskSecondDerivate = 0.0;
		
		for (int i = 0; i < x.extLength; i += 2) {
			float yM2 = moduleSquare(y.array[i], y.array[i + 1]);
			float hM2 = moduleSquare(h.array[i], h.array[i + 1]);
			float lM2 = moduleSquare(laplacian.array[i], laplacian.array[i + 1]);
			float real = realMult3(
							xorig.array[i], -xorig.array[i + 1], 
							h.array[i], -h.array[i + 1],
							y.array[i], y.array[i + 1]);
			
			riskSecondDerivate += 4 * lM2 * lM2 * (1.5 * hM2 * yM2 - real * (hM2 + lambda * lM2)) /
								(hM2 + lambda * lM2) /
								(hM2 + lambda * lM2) /
								(hM2 + lambda * lM2) / 
								(hM2 + lambda * lM2) / 
								x.length / x.length;
		}
		
		return (float)riskSecondDerivate;
	}
	
	/**
	 * Squared magnitude of a complex number given as its real and imaginary parts.
	 */
	private static float moduleSquare(float re, float rm) {
		return re * re + rm * rm;
	}
	
	/**
	 * Real part of the product (ar + i·am)(br + i·bm)(gr + i·gm), expanded so no complex
	 * temporaries are needed.
	 */
	private static float realMult3(
			float ar, float am,
			float br, float bm,
			float gr, float gm) {
		
		return ar * br * gr - am * bm * gr
			 - ar * bm * gm - br * am * gm;
	}

	/**
	 * Property keys must match those read by loadParameters for settings to round-trip.
	 */
	public void saveParameters(Properties properties) {
		properties.setProperty("sureTestOracle", "" + oracle);
		properties.setProperty("sureTestEstimateSigma", "" + estimateSigma);
		properties.setProperty("sureTestEstimateLambda", "" + estimateLambda);
		properties.setProperty("sureTestSigma", "" + sigma);
		properties.setProperty("sureTestStartLambda", "" + startLambda);
		properties.setProperty("sureTestEndLambda", "" + endLambda);
		properties.setProperty("sureTestNumberSteps", "" + numberSteps);
	}

	/**
	 * Each missing key falls back to the current field value; a malformed value throws from the
	 * parse call.
	 */
	public void loadParameters(Properties properties) {
		String s = properties.getProperty("sureTestOracle", "" + oracle);
		oracle = Boolean.parseBoolean(s);
		
		s = properties.getProperty("sureTestEstimateSigma", "" + estimateSigma);
		estimateSigma = Boolean.parseBoolean(s);

		s = properties.getProperty("sureTestEstimateLambda", "" + estimateLambda);
		estimateLambda = Boolean.parseBoolean(s);

		s = properties.getProperty("sureTestSigma", "" + sigma);
		sigma = Float.parseFloat(s);

		s = properties.getProperty("sureTestStartLambda", "" + startLambda);
		startLambda = Float.parseFloat(s);

		s = properties.getProperty("sureTestEndLambda", "" + endLambda);
		endLambda = Float.parseFloat(s);

		s = properties.getProperty("sureTestNumberSteps", "" + numberSteps);
		numberSteps = Integer.parseInt(s);
	}

	/**
	 * Parsing throws NumberFormatException if a field holds non-numeric text, so the verifier is
	 * what keeps the text parseable.
	 */
	public void getParameters() {
		oracle = jCheckBoxOracle.isSelected();		
		estimateSigma = jCheckBoxEstimateSigma.isSelected();
		estimateLambda = jCheckBoxEstimateLambda.isSelected();
		
		sigma = Float.parseFloat(jTextFieldSigma.getText());
		startLambda = Float.parseFloat(jTextFieldStartLambda.getText());
		endLambda = Float.parseFloat(jTextFieldEndLambda.getText());
		numberSteps = Integer.parseInt(jTextFieldNumberSteps.getText());
	}

	/**
	 * Each checkbox is first set to the opposite state so that the final setSelected changes it
	 * and fires an ItemEvent, making itemStateChanged re-apply the enabling rules.
	 */
	public void updateGUI() {
		jCheckBoxOracle.setSelected(!oracle);
		jCheckBoxEstimateSigma.setSelected(!estimateSigma);
		jCheckBoxEstimateLambda.setSelected(!estimateLambda);
		// With oracle on, the oracle box is set last so its handler clears and disables the two
		// estimate boxes; otherwise it is set first so they are re-enabled before their own states
		// are applied.
		if (oracle) {
			jCheckBoxEstimateSigma.setSelected(estimateSigma);
			jCheckBoxEstimateLambda.setSelected(estimateLambda);
			jCheckBoxOracle.setSelected(oracle);
		} else {
			jCheckBoxOracle.setSelected(oracle);
			jCheckBoxEstimateSigma.setSelected(estimateSigma);
			jCheckBoxEstimateLambda.setSelected(estimateLambda);
		}
		jTextFieldSigma.setText("" + sigma);
		jTextFieldStartLambda.setText("" + startLambda);
		jTextFieldEndLambda.setText("" + endLambda);
		jTextFieldNumberSteps.setText("" + numberSteps);
	}

	/**
	 * Only the fields change; the widgets keep their old values until updateGUI is called.
	 */
	public void reset() {
		oracle = false;
		estimateSigma = false;
		estimateLambda = false;
		sigma = 0.0f;
		startLambda = 0.0f;
		endLambda = 10.0f;
		numberSteps = 10;
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getItemSelectable() == jCheckBoxOracle) {
			// Oracle mode unticks and disables both estimate options and the sigma input.
			if (jCheckBoxOracle.isSelected()) {
				jCheckBoxEstimateLambda.setSelected(false);
				jCheckBoxEstimateLambda.setEnabled(false);
				jCheckBoxEstimateSigma.setSelected(false);
				jCheckBoxEstimateSigma.setEnabled(false);
				jLabelSigma.setEnabled(false);
				jLabelUnitSigma.setEnabled(false);
				jTextFieldSigma.setEnabled(false);
			} else {
				// Unticking Oracle re-enables the controls but leaves both estimate boxes
				// unticked.
				jCheckBoxEstimateLambda.setEnabled(true);
				jCheckBoxEstimateSigma.setEnabled(true);
				jLabelSigma.setEnabled(true);
				jLabelUnitSigma.setEnabled(true);
				jTextFieldSigma.setEnabled(true);
			}
		} else if (e.getItemSelectable() == jCheckBoxEstimateSigma) {
			// A computed sigma replaces the typed one, so the sigma input is disabled while this
			// is ticked.
			boolean isSelected = jCheckBoxEstimateSigma.isSelected();
			
			jLabelSigma.setEnabled(!isSelected);
			jLabelUnitSigma.setEnabled(!isSelected);
			jTextFieldSigma.setEnabled(!isSelected);
		} else if (e.getItemSelectable() == jCheckBoxEstimateLambda) {
			// Newton's method picks lambda itself, so the grid inputs are disabled while this is
			// ticked.
			boolean isSelected = jCheckBoxEstimateLambda.isSelected();
			
			jLabelStartLambda.setEnabled(!isSelected);
			jLabelUnitStartLambda.setEnabled(!isSelected);
			jTextFieldStartLambda.setEnabled(!isSelected);
			jLabelEndLambda.setEnabled(!isSelected);
			jLabelUnitEndLambda.setEnabled(!isSelected);
			jTextFieldEndLambda.setEnabled(!isSelected);
			jLabelNumberSteps.setEnabled(!isSelected);
			jLabelUnitNumberSteps.setEnabled(!isSelected);
			jTextFieldNumberSteps.setEnabled(!isSelected);
		}
	}
}
