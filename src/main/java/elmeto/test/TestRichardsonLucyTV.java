package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.RichardsonLucyTV;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxSignal;
import toolbox.gui.LogSingleton;

/**
 * Plot the improvement in SER as a function of the BSNR for the Richardson-Lucy TV method,
 * with the regularization parameter tuned by a line search.
 *
 */
public class TestRichardsonLucyTV extends AbstractAlgorithm {

    private JPanel jPanel = null;
    
    public TestRichardsonLucyTV() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestRichardsonLucyTV");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test RichardsonLucyTV";
    }
    
    public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
    		
    		
    		// The log records every lambda tried, and the best one, for each BSNR level.
    		LogSingleton Log = LogSingleton.getInstance();
    		//---- First convolve the signal with the PSF ------------------------------------------
        
        Convolution.convolve(g, h, null, parameters);
        
     	
        //---- Create a MatlabWriter to store output --------------------------------------------
        
        MatlabWriter mWriter = new MatlabWriter(
            parameters.nameSERFolder , "TestRichardsonLucyTV" + IJ.getImage().getTitle()); 
        // The output file name includes the current image title, so an image must be open.
        mWriter.openFile();        
            	
    		//---- Make local copies of signals ----------------------------------------------------
    		
    			Signal gCopy = (Signal)g.clone();
    			Signal hCopy = (Signal)h.clone();
    			Signal refCopy = (Signal)reference.clone();
    			
    			// gCopy and its siblings hold the blurred clean signals. gCopy2 and its siblings
    			// hold the noisy version for one BSNR level. g, h and reference are reset from
    			// them before every lambda tried.
    			Signal gCopy2 = (Signal)g.clone();
    			Signal hCopy2 = (Signal)h.clone();
    			Signal refCopy2 = (Signal)reference.clone();
    				
				//----- Intialize algorithms -------------------------------------------------------
				
    			RichardsonLucyTV richardsonLucyTV = new RichardsonLucyTV();
    			
				//----- Process, calculate the difference in error, save and repeat ----------------
				
				mWriter.newArray("bsnr");
				// Step 2 gives 16 levels, from 10 to 40. The loop below must use the same step so
				// gains line up with this axis.
				for (int j = 10; j <= 40; j+=2) mWriter.addValue(j);
				
				// Only one trial is run.
				for (int i = 0; i < 1; i++) {
					mWriter.newArray("trial" + i);
					
					for (int j = 10; j <= 40; j+=2) {
										
						// Line search state: lambda starts at 1e-4 and moves down first, by 10%
						// per step. prevGain starts very low so the first trial never counts as a
						// drop.
						float delta = 1e-4f;
				 		int k = 0;
				 		float sign = -1;
				 		float gain = 0;
				 		float prevGain = -1e20f;
				 		boolean flag = false;
				 				 		
				 		//----- Make local copies of signals ---------------------------------------------
							    				
						ToolboxSignal.copy(gCopy2, gCopy);
						ToolboxSignal.copy(hCopy2, hCopy);
						ToolboxSignal.copy(refCopy2, refCopy);
						
						//----- Add noise to signal (not to reference) -----------------------------------
						
						float alpha = Convolution.addNoise(gCopy2, null, j, 1, parameters);	
			  	 		// The reference takes the same scale factor that addNoise returns, so SER
			  	 		// compares like-scaled signals.
			  	 		ToolboxSignal.multiplyConstant(refCopy2, alpha);			  				
						
						//----- Calculate initial SER ----------------------------------------------------
						
			  			float initialSER = ToolboxSignal.calculateSER(gCopy2,refCopy2);
			  			
						//----- Line search for lambda: reverse once when the gain drops, stop at the second drop
						
						do {
										    					    		
				    		richardsonLucyTV.lambda = delta;
				    	
				    		//----- Make local copies of signals -----------------------------------------------
							    				
							ToolboxSignal.copy(g, gCopy2);
							ToolboxSignal.copy(h, hCopy2);
							ToolboxSignal.copy(reference, refCopy2);
							
							richardsonLucyTV.process(g, h, reference, parameters);
					    	
					    	//---- Calculate current gain -----------------------------------------------------
					    	
					    	gain = ToolboxSignal.calculateSER(g,reference) - initialSER;
						    
					    	//----- If no improvement on the previous, reverse direction or stop --------------
					    		
						    if ((gain - prevGain) < 0 && !flag) {
						    	sign = -1*sign;
						    	flag = true;
							}
						    else if ((gain - prevGain) < 0 && flag) {
						    	// Undo the last step. Dividing by (1+sign/10) gives back the
						    	// previous lambda, which had the higher gain.
						    	delta = delta / (1 + sign/(float)10);
						    	break;
						    }
				    																	
				    		// This is logged for every trial except the one that ends the search.
				    		// Delta is the value just tried.
				    		Log.append("BSNR= " + j + " lambda= " + delta + " gain= " + gain, 1);
				    		prevGain = gain;
				    		// Multiplicative 10% step, for example 1e-4 becomes 9e-5 while sign is
				    		// -1.
				    		delta = delta + (sign*delta/(float)10);
						} while (++k < 100);
			    		
			    		
				    	// If 100 trials pass without a second drop, delta is the next step, which
				    	// was not tried.
				    	richardsonLucyTV.lambda = delta;			    		
				    					    				
						ToolboxSignal.copy(g, gCopy2);
						ToolboxSignal.copy(h, hCopy2);
						ToolboxSignal.copy(reference, refCopy2);
						
						// Run again at the chosen lambda, because g still holds the last trial's
						// result.
						richardsonLucyTV.process(g, h, reference, parameters);
				    	
				    	//------ Store final gain ---------------------------------------------------------
				    	
				    	gain = ToolboxSignal.calculateSER(g,reference) - initialSER;
				    	
						//----- Store diff in SER --------------------------------------------------------
					
						mWriter.addValue(gain);
						Log.append("Best for BSNR= " + j + " lambda= " + delta + " gain= " + gain, 1);
	    				    				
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
