package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.TikhonovMiller;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * Plot the improvement in SER as a function of the BSNR for the Tikhonov-Miller method.
 *
 */
public class TestTikhonov extends AbstractAlgorithm {

    private JPanel jPanel = null;
    
    public TestTikhonov() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestTikhonov");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test Tikhonov";
    }
    
    public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
   
        //---- First convolve the signal with the PSF ------------------------------------------
        
        Convolution.convolve(g, h, null, parameters);
     	
        //---- Create a MatlabWriter to store output --------------------------------------------
        
        MatlabWriter mWriter = new MatlabWriter(
            parameters.nameSERFolder , "TestTikhonovPos" + IJ.getImage().getTitle()); 
        // The output file name includes the current image title, so an image must be open.
        mWriter.openFile();        
            	
    		//---- Make local copies of signals ----------------------------------------------------
    		
    			Signal gCopy = (Signal)g.clone();
    			Signal hCopy = (Signal)h.clone();
    			// These clones are taken after the convolution. They hold the blurred, noise-free
    			// signal each BSNR level restarts from.
    			Signal refCopy = (Signal)reference.clone();
    				
				//----- Intialize algorithms -------------------------------------------------------
				
    			TikhonovMiller tikhonov = new TikhonovMiller();
    			
				//----- Process, calculate the difference in error, save and repeat ----------------
				
				mWriter.newArray("bsnr");
				// Step 2 gives 16 levels, from 10 to 40. The loop below must use the same step so
				// gains line up with this axis.
				for (int j = 10; j <= 40; j+=2) mWriter.addValue(j);
				
				// Only one trial is run.
				for (int i = 0; i < 1; i++) {
					mWriter.newArray("trial" + i);
					
					for (int j = 10; j <= 40; j+=2) {
						
				 		//----- Make local copies of signals ---------------------------------------------
								    				
						ToolboxSignal.copy(g, gCopy);
						// Restore all three signals so noise and processing from the previous
						// level do not carry over.
						ToolboxSignal.copy(h, hCopy);
						ToolboxSignal.copy(reference, refCopy);
						
						//----- Add noise to signal (not to reference) -----------------------------------
						
						Convolution.addNoise(g, null, j, 0, parameters);			
						
						//----- Calculate initial SER ----------------------------------------------------
						
			  			float initialSER = ToolboxSignal.calculateSER(g,reference); 			  						
						
						//----- Start the methods --------------------------------------------------------
												
						tikhonov.process(g, h, reference, parameters);			    		
			    		
						//----- Store diff in SER --------------------------------------------------------
					
						mWriter.addValue(ToolboxSignal.calculateSER(g,refCopy) - initialSER);
	    				    				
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
