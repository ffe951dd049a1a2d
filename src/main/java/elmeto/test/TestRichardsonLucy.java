package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.RichardsonLucy;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * Plot the improvement in SER as a function of the BSNR for the Richardson-Lucy method.
 *
 */
public class TestRichardsonLucy extends AbstractAlgorithm {

    private JPanel jPanel = null;
    
    public TestRichardsonLucy() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestRichardsonLucy");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test RichardsonLucy";
    }
    
    public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
    		    		    		
        //---- First convolve the signal with the PSF ------------------------------------------
        
        Convolution.convolve(g, h, null, parameters);
     	
        //---- Create a MatlabWriter to store output --------------------------------------------
        
        MatlabWriter mWriter = new MatlabWriter(
            parameters.nameSERFolder , "TestRichardsonLucy" + IJ.getImage().getTitle()); 
        // The output file name includes the current image title, so an image must be open.
        mWriter.openFile();        
            	
    		//---- Make local copies of signals ----------------------------------------------------
    		
    			Signal gCopy = (Signal)g.clone();
    			Signal hCopy = (Signal)h.clone();
    			// These clones are taken after the convolution. They hold the blurred, noise-free
    			// g and the unscaled reference.
    			Signal refCopy = (Signal)reference.clone();
    				
				//----- Intialize algorithms -------------------------------------------------------
				
    			RichardsonLucy richardsonLucy = new RichardsonLucy();
    			
				//----- Process, calculate the difference in error, save and repeat ----------------
				
				mWriter.newArray("bsnr");
				// 31 BSNR levels, from 10 to 40. Each trial array holds one SER gain per level, in
				// this order.
				for (int j = 10; j <= 40; j++) mWriter.addValue(j);
				
				// Three repeated sweeps, written as trial0 to trial2.
				for (int i = 0; i < 3; i++) {
					mWriter.newArray("trial" + i);
					
					for (int j = 10; j <= 40; j++) {
						
				 		//----- Make local copies of signals ---------------------------------------------
								    				
						ToolboxSignal.copy(g, gCopy);
						ToolboxSignal.copy(h, hCopy);
						// The reference must be restored too, since it is rescaled at every level.
						// Without this, the scale factors would multiply up across levels.
						ToolboxSignal.copy(reference, refCopy);
						
						//----- Add noise to signal (not to reference) -----------------------------------
						
						float alpha = Convolution.addNoise(g, null, j, 1, parameters);			
						// Scale the reference by the factor addNoise returns, so SER compares g
						// and reference at the same scale.
						ToolboxSignal.multiplyConstant(reference, alpha);
						
						//----- Calculate initial SER ----------------------------------------------------
						
			  			float initialSER = ToolboxSignal.calculateSER(g,reference); 			  		
						
						//----- Start the methods --------------------------------------------------------
												
						richardsonLucy.process(g, h, reference, parameters);			    		
			    		
						//----- Store diff in SER --------------------------------------------------------
					
						mWriter.addValue(ToolboxSignal.calculateSER(g,reference) - initialSER);
	    				    				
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
