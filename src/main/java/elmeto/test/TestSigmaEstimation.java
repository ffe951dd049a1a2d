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

/**
 * Sweeps the BSNR and records the noise level that estimateSigma finds at each level, over ten
 * trials.
 */
public class TestSigmaEstimation extends AbstractAlgorithm {

    private JPanel jPanel = null;
    
    public TestSigmaEstimation() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestSigmaEstimation");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test Sigma Estimation";
    }
    
    public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
        		
        //---- First convolve the signal with the PSF ------------------------------------------
        
    		parameters.useSER = false;
    		// useSER is set before the convolution and stays false after this method returns.
    		Convolution.convolve(g, h, null, parameters);
        
    		//---- Make sure if reference is not null it contains the original signal! -------------
    		
        //---- Create a MatlabWriter to store output --------------------------------------------
        
        MatlabWriter mWriter = new MatlabWriter(parameters.nameSERFolder , "TestSigma" +  
        		IJ.getImage().getTitle() + parameters.namePSF); 
        // The PSF name is part of the file name, so runs with different PSFs write separate files.
        // An image must be open for its title.
        mWriter.openFile();        
            	
    		//---- Make local copies of signals ----------------------------------------------------
    		
    			Signal gCopy = (Signal)g.clone();
    				
				//----- Process, estimate the noise level, save and repeat -------------------------
				
				mWriter.newArray("bsnr");
				// 31 BSNR levels, from 10 to 40. They must match the inner loop so each estimate
				// lines up with its level.
				for (int i = 10; i <= 40; i++) mWriter.addValue(i);
				
				// Ten repeated sweeps, written as trial0 to trial9.
				for (int i = 0; i < 10; i++) {
					mWriter.newArray("trial" + i);
					
					// Each level restores g from gCopy, the noise-free blurred signal. Only g is
					// restored, because nothing else is changed.
					for (int j = 10; j <= 40; j++) {
						
						//----- Make local copies of signals ---------------------------------------------
								    				
						ToolboxSignal.copy(g, gCopy);
						
						//----- Add noise to signal (not to reference) -----------------------------------
						
						Convolution.addNoise(g, null, j, 0, parameters);			
						
						//----- Start the methods --------------------------------------------------------
						
						float sigmaHat = ToolboxSignal.estimateSigma(g,parameters.useFFTW,parameters.wisdomFileName);
			    		
						//----- Store estimated sigma ----------------------------------------------------
					
						mWriter.addValue(sigmaHat);
	    				    				
					}
				}
	    					
    		//----- Close MatlabWriter ------------------------------------------------------------
    		
    		mWriter.closeFile();
    		
    		return true;
    		
    }

    public void saveParameters(Properties p) {
        return;
    }

    public void loadParameters(Properties p) {
        return;
    } 
    
    public void getParameters() {
        return;
    }
    
    public void updateGUI() {
        return;
    }

    public void reset() {
        return;
    }
}
