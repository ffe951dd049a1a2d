package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.Landweber;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * Plot the improvement in SER as a function of the BSNR for the Landweber method.
 *
 */
public class TestLandweber extends AbstractAlgorithm {

    /**
     * The panel has no controls because this test takes no user settings. The parameter methods
     * below do nothing for the same reason.
     */
    private JPanel jPanel = null;
    
    public TestLandweber() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestLandweber");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test Landweber";
    }
    
    public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
    		
    		//---- Make sure if reference is not null it contains the original signal! -------------
    		
        //---- First convolve the signal with the PSF ------------------------------------------
        
        Convolution.convolve(g, h, null, parameters);

     	
        //---- Create a MatlabWriter to store output --------------------------------------------
        
        MatlabWriter mWriter = new MatlabWriter(
            parameters.nameSERFolder , "TestLandweberPos" + IJ.getImage().getTitle()); 
        // The output file is named after the title of the current ImageJ image, so an image must
        // be open when this runs.
        mWriter.openFile();        
            	
    		//---- Make local copies of signals ----------------------------------------------------
    		
    			Signal gCopy = (Signal)g.clone();
    			// These clones are taken after the convolution. They hold the blurred, noise-free
    			// signal that every BSNR level starts again from.
    			Signal hCopy = (Signal)h.clone();
    			Signal refCopy = (Signal)reference.clone();
    				
				//----- Intialize algorithms -------------------------------------------------------
				
    			Landweber landweber = new Landweber();
    			
				//----- Process, calculate the difference in error, save and repeat ----------------
				
				mWriter.newArray("bsnr");
				// BSNR levels go from 10 to 40 in steps of 1, giving 31 values. Each trial array
				// below gets one value per level, in the same order.
				for (int j = 10; j <= 40; j++) mWriter.addValue(j);
				
				// Five repeated sweeps, written as trial0 to trial4.
				for (int i = 0; i < 5; i++) {
					mWriter.newArray("trial" + i);
					
					for (int j = 10; j <= 40; j++) {
						
				 		//----- Make local copies of signals ---------------------------------------------
								    				
						ToolboxSignal.copy(g, gCopy);
						// Reset the working signals from the copies so noise and processing from
						// the previous level do not carry over.
						ToolboxSignal.copy(h, hCopy);
						ToolboxSignal.copy(reference, refCopy);
						
						//----- Add noise to signal (not to reference) -----------------------------------
						
						Convolution.addNoise(g, null, j, 0, parameters);			
						
						//----- Calculate initial SER ----------------------------------------------------
						
			  			float initialSER = ToolboxSignal.calculateSER(g,reference); 			  		
						
						//----- Start the methods --------------------------------------------------------
												
						landweber.process(g, h, reference, parameters);			    		
			    		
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
