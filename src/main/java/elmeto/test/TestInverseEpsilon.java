/*
 * Measures the best SER gain that stabilized inverse filtering reaches at each noise level from 10
 * to 40, and writes the results as arrays to a Matlab file. process blurs g by h and transforms h
 * and the reference to the Fourier domain once. Then, over five trials, it adds noise to a copy of
 * the blurred signal, transforms that copy, and grows epsilon geometrically until the gain falls.
 */
package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;

public class TestInverseEpsilon extends AbstractAlgorithm {

	private JPanel jPanel = null;

	public TestInverseEpsilon() {
		
		jPanel = new JPanel();
		jPanel.setLayout(this.gbLayout);
		jPanel.setName("jPanelTestInverseEpsilon");
		
	}

	
	public JPanel getJPanel() {
		return jPanel;
	}

	
	public String getName() {
		return "Test inverse Epsilon";
	}

	
	public boolean process(Signal g, Signal h, Signal reference, 
			Parameters parameters){
		// useSER is cleared only for the convolve call and set back afterwards, so the caller's
		// setting is kept.
		if(!parameters.useSER) return false;
		parameters.useSER = false;
		Convolution.convolve(g, h, null, parameters);
		parameters.useSER = true;
		
		MatlabWriter mWriter;
		mWriter = new MatlabWriter(parameters.nameSERFolder, 
									 "TestEpsilon" + IJ.getImage().getTitle());
		mWriter.openFile();
		
		mWriter.newArray("bsnr");
		for(int i = 10; i <= 40; i++)
			mWriter.addValue(i);
		
		ToolboxFourier fftToolbox = new ToolboxFourier(g.N, parameters.useFFTW,
				 										parameters.wisdomFileName);
		fftToolbox.forwardDFT(h);
		fftToolbox.forwardDFT(reference);
		Signal gCopy = (Signal)g.clone();
		Signal gNoisyCopy = (Signal)g.clone();
		for(int i = 0; i<5; i++){
			mWriter.newArray("trial" + i);
			for(int j = 10; j<=40; j++){
				// Starting each step from the noise-free blurred copy stops noise from earlier
				// steps from building up.
				ToolboxSignal.copy(gNoisyCopy, gCopy);
				Convolution.addNoise(gNoisyCopy, null, j, 0, parameters);
				fftToolbox.forwardDFT(gNoisyCopy);
				float initialSER = ToolboxSignal.calculateSER(gNoisyCopy, reference);
				float gain, oldGain, epsilon;
				// oldGain starts far below any real gain, so the first step never breaks; epsilon
				// is multiplied before its first use, so the first value tried is 1.2e-5.
				oldGain = -1e20f;
				epsilon = 1e-5f;
				do{
					epsilon *= 1.2f;
					ToolboxSignal.copy(g, gNoisyCopy);
					ToolboxSignal.divideStable(g, h, epsilon);
					gain = ToolboxSignal.calculateSER(g, reference) - initialSER;
					// On the first drop, oldGain holds the peak gain, and that is what gets
					// written; if no drop comes before epsilon reaches 100, the last gain is
					// written.
					if(gain < oldGain) break;
					oldGain = gain;				
				}
				while (epsilon < 100);
				if(epsilon >= 1)
					IJ.error("ups!");
				mWriter.addValue(oldGain);
			}
		}
		mWriter.closeFile();
		return true;
	}

	
	public void saveParameters(Properties properties) {}

		
	public void loadParameters(Properties properties) {}

	
	public void getParameters() {}

	
	public void updateGUI() {}

	
	public void reset() {}

}
