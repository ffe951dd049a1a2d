package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxSignal;

public class TestForWaRDTest extends AbstractAlgorithm {

	private JPanel jPanel = null;
	
	public TestForWaRDTest() {
		
		jPanel = new JPanel();
		jPanel.setLayout(this.gbLayout);
		jPanel.setName("jPanelTestForWaRDTest");
		
	}

	public JPanel getJPanel() {
		return jPanel;
	}

	public String getName() {
		return "Test ForWaRDTest";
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
		// g is blurred with h before any noise is added.
		Convolution.convolve(g, h, null, parameters);
		
		MatlabWriter mWriter;
		mWriter = new MatlabWriter(parameters.nameSERFolder, 
									 "TestForWaRDTestPos" + IJ.getImage().getTitle());
		mWriter.openFile();
		
		// Clones of the blurred, noise-free state. Each BSNR step restores g, h and reference from
		// them because noise and processing change them in place.
		Signal gCopy = (Signal)g.clone();
		Signal hCopy = (Signal)h.clone();
		Signal refCopy = (Signal)reference.clone();
		TestForWaRD forWaRDTest = new TestForWaRD();
		
		mWriter.newArray("bsnr");
		// 16 BSNR values, 10 to 40 in steps of 2, matching the inner loop.
		for(int i = 10; i <= 40; i+=2)
			mWriter.addValue(i);
		
		
		for(int i = 0; i<1; i++){
			mWriter.newArray("trial" + i);
			for(int j = 10; j<=40; j+=2){
				ToolboxSignal.copy(g, gCopy);
				ToolboxSignal.copy(h, hCopy);
				ToolboxSignal.copy(reference, refCopy);
				float alpha = Convolution.addNoise(g, null, j, 1, parameters);
				// The factor returned by addNoise is applied to reference too, so the initial SER
				// compares signals at the same scale.
				ToolboxSignal.multiplyConstant(reference, alpha);
				// process leaves reference in the Fourier domain, so the final SER is taken against
				// this spatial copy at the same scale.
				Signal scaledReference = (Signal)reference.clone();
				float initialSER = ToolboxSignal.calculateSER(g, reference);
				forWaRDTest.process(g, h, reference, parameters);
				mWriter.addValue(ToolboxSignal.calculateSER(g, scaledReference) - initialSER);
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
