/*
 * For noise levels 10 to 40 over five trials, compares the lambda chosen by SignalSureEstimation
 * with one found by a linear search over SER gain, and writes both lambdas and gains to four
 * Matlab files. Each step rebuilds the noisy blurred signal from a clean copy and gets the
 * estimate. It then sweeps lambda from a fifth of the estimate to five times it, in steps of a
 * tenth, and keeps the gain just before the first drop.
 */
package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.RegularizedInverseFiltering;
import elmeto.deprecated.SignalSureEstimation;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;

public class TestLambdaEstimation extends AbstractAlgorithm {

	private JPanel jPanel = null;
	
	public TestLambdaEstimation() {
		
		jPanel = new JPanel();
		jPanel.setLayout(this.gbLayout);
		jPanel.setName("jPanelTestLambdaEstimation");
		
	}

	public JPanel getJPanel() {
		return jPanel;
	}

	public String getName() {
		return "Test Lambda Estimation";
	}

	/**
	 * Process a given signal. 
	 * @param g the signal to process.
	 * @param h the filter.
	 * @param reference the reference signal.
	 * @param parameters the global parameters.
	 * @return true if successful.
	 */
	public boolean process(Signal g, Signal h, Signal reference, 
			Parameters parameters){
		// useSER stays false for the whole run and is not restored afterwards.
		parameters.useSER = false;
		Convolution.convolve(g, h, null, parameters);
		
		MatlabWriter mWriterOracleLambda, mWriterEstimLambda;
		MatlabWriter mWriterOracleGain, mWriterEstimGain;
		mWriterOracleLambda = new MatlabWriter(parameters.nameSERFolder, 
									 "TestLambdaOracle" + IJ.getImage().getTitle());
		mWriterEstimLambda = new MatlabWriter(parameters.nameSERFolder, 
									 "TestLambdaEstim" + IJ.getImage().getTitle());
		mWriterOracleGain = new MatlabWriter(parameters.nameSERFolder, 
									 "TestGainOracle" + IJ.getImage().getTitle());
		mWriterEstimGain = new MatlabWriter(parameters.nameSERFolder, 
									 "TestGainEstim" + IJ.getImage().getTitle());
		mWriterOracleLambda.openFile();
		mWriterEstimLambda.openFile();
		mWriterOracleGain.openFile();
		mWriterEstimGain.openFile();
		
		// gCopy keeps the blurred, noise-free signal and hCopy the filter before any transform,
		// because forwardDFT later changes g and h in place.
		Signal gCopy = (Signal)g.clone();
		Signal gNoisy = (Signal)g.clone();
		Signal hCopy = (Signal)h.clone();
		
		ToolboxFourier fftTB = new ToolboxFourier(g.N, parameters.useFFTW, 
				parameters.wisdomFileName);
		RegularizedInverseFiltering rls = new RegularizedInverseFiltering();
		// With both flags off, the tests set rls.lambda directly before every process call.
		rls.regParamEst = false;
		rls.noiseParamEst = false;
		
		mWriterOracleLambda.newArray("bsnr");
		mWriterEstimLambda.newArray("bsnr");
		mWriterOracleGain.newArray("bsnr");
		mWriterEstimGain.newArray("bsnr");
		for(int i = 10; i <= 40; i++){
			mWriterOracleLambda.addValue(i);
			mWriterEstimLambda.addValue(i);
			mWriterOracleGain.addValue(i);
			mWriterEstimGain.addValue(i);
		}
		
		for(int i = 0; i<5; i++){
			mWriterOracleLambda.newArray("trialOrLa" + i);
			mWriterEstimLambda.newArray("trialEsLa" + i);
			mWriterOracleGain.newArray("trialOrGa" + i);
			mWriterEstimGain.newArray("trialEsGa" + i);
			for(int j = 10; j<=40; j++){
				// Every step starts from the noise-free blurred signal and the untransformed
				// filter, so noise and transforms from the previous step do not carry over.
				ToolboxSignal.copy(gNoisy, gCopy);
				ToolboxSignal.copy(h, hCopy);
				Convolution.addNoise(gNoisy, null, j, 0, parameters);
				
				ToolboxSignal.copy(g, gNoisy);
				// initialSER is the baseline subtracted from both the estimated gain and every
				// swept gain.
				float initialSER = ToolboxSignal.calculateSER(g, reference);
				
				fftTB.forwardDFT(g);
				fftTB.forwardDFT(h);
				// g and h are transformed first, because getOptimalLambda reads their arrays as
				// interleaved real and imaginary pairs.
				rls.lambda = SignalSureEstimation.getOptimalLambda(g, h);
				mWriterEstimLambda.addValue(rls.lambda);
				rls.process(g, h, null, parameters);
				mWriterEstimGain.addValue(ToolboxSignal.calculateSER(g, reference) - initialSER);
				
				float lambdaLimit, lambdaStep, gain, oldGain;
				// Example: with an estimate of 0.01 the sweep starts at 0.002, steps by 0.001 and
				// stops before 0.05, which is about 48 process calls.
				lambdaLimit = rls.lambda * 5;
				lambdaStep = rls.lambda / 10;
				rls.lambda /= 5;
				oldGain = -1e20f;
				do{
					// g is restored from the noisy signal because the previous process call left
					// its result in g.
					ToolboxSignal.copy(g, gNoisy);
					ToolboxSignal.copy(h, hCopy);
					rls.process(g, h, null, parameters);
					gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
					// On a drop, rls.lambda is the value that produced it and oldGain is the gain
					// one step before, at rls.lambda - lambdaStep.
					if(gain < oldGain) break;
					rls.lambda += lambdaStep;
					oldGain = gain;
				}
				while (rls.lambda < lambdaLimit);

				// This is reached only when no drop came before the limit; the last values are
				// still written.
				if(rls.lambda >= lambdaLimit) IJ.error("ups, lambda n'a pas marché");
				// oldGain belongs to the lambda one step back, with or without a drop.
				mWriterOracleLambda.addValue(rls.lambda - lambdaStep);				
				mWriterOracleGain.addValue(oldGain);
			}
		}
		mWriterOracleLambda.closeFile();
		mWriterEstimLambda.closeFile();
		mWriterOracleGain.closeFile();
		mWriterEstimGain.closeFile();
		return true;
	}

	public void saveParameters(Properties properties) {}

	public void loadParameters(Properties properties) {}

	public void getParameters() {}

	public void updateGUI() {}

	public void reset() {}

}
