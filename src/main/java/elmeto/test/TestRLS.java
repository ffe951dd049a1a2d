package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Convolution;
import elmeto.algo.RegularizedInverseFiltering;

import ij.IJ;

import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * Plot the improvement in SER as a function of the BSNR for regularized inverse filtering,
 * with the regularization parameter tuned by a line search.
 *
 */
public class TestRLS extends AbstractAlgorithm {

    private JPanel jPanel = null;
    
    public TestRLS() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestRLS");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test RLS";
    }
    
    public boolean process(Signal g, Signal h, Signal reference, Parameters parameters) {
    		
    		// This flag is set before any processing and stays false after this method returns.
    		parameters.useSER = false;
    		//---- Make sure if reference is not null it contains the original signal! -------------
    		
        //---- First convolve the signal with the PSF ------------------------------------------
        
        Convolution.convolve(g, h, null, parameters);
        
     	
        //---- Create a MatlabWriter to store output --------------------------------------------
        
        MatlabWriter mWriter = new MatlabWriter(
            parameters.nameSERFolder , "TestRLS" + IJ.getImage().getTitle()); 
        mWriter.openFile();        
            	
    		//---- Make local copies of signals ----------------------------------------------------
    		
    			Signal gCopy = (Signal)g.clone();
    			Signal hCopy = (Signal)h.clone();
    			Signal refCopy = (Signal)reference.clone();
    			
    			// gCopy and its siblings hold the blurred clean signals. gCopy2 and its siblings
    			// hold the noisy version for one BSNR level. g, h and reference are working
    			// buffers reset before every lambda tried.
    			Signal gCopy2 = (Signal)g.clone();
    			Signal hCopy2 = (Signal)h.clone();
    			Signal refCopy2 = (Signal)reference.clone();    				
				//----- Intialize algorithms -------------------------------------------------------
				
				RegularizedInverseFiltering rls = new RegularizedInverseFiltering();
				
				// Both estimations are off, so the lambda set on rls is used as given.
				rls.noiseParamEst = false;	rls.regParamEst  = false;				
				rls.lambda = 1e-4f;
    			
				//----- Process, calculate the difference in error, save and repeat ----------------
				
				mWriter.newArray("bsnr");
				for (int j = 10; j <= 40; j++) mWriter.addValue(j);
				
				for (int i = 0; i < 4; i++) {
					mWriter.newArray("trial" + i);
					
					for (int j = 10; j <= 40; j++) {
						
						// Line search state: lambda starts at 1e-4 and moves down first, by 10% of
						// its current value per step. prevGain starts very low so the first trial
						// never counts as a drop.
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
			  	 		// The reference is scaled by the factor addNoise returns, so SER compares
			  	 		// both signals at the same scale.
			  	 		ToolboxSignal.multiplyConstant(refCopy2, alpha);
			  	 		
						//----- Calculate initial SER ----------------------------------------------------
						
			  			float initialSER = ToolboxSignal.calculateSER(gCopy2,refCopy2);
			  			
						//----- Line search for lambda: reverse once when the gain drops, stop at the second drop
						
						do {
												    					    		
				    		rls.lambda = delta;
				    	
				    		//----- Make local copies of signals -----------------------------------------------
							    				
							ToolboxSignal.copy(g, gCopy2);
							ToolboxSignal.copy(h, hCopy2);
							ToolboxSignal.copy(reference, refCopy2);
							
					    	rls.process(g, h, null, parameters);
					    	
					    	gain = ToolboxSignal.calculateSER(g,reference) - initialSER;
						    		
						    // The first drop in gain reverses the direction once. Example: 1e-4,
						    // 9e-5 (drop), then the next value is 9e-5*1.1 = 9.9e-5.
						    if ((gain - prevGain) < 0 && !flag) {
						    	sign = -1*sign;
						    	flag = true;
							}
						    else if ((gain - prevGain) < 0 && flag) {
						    	// Undo the last step. Delta came from prev*(1+sign/10), so
						    	// dividing gives back the previous lambda, which had the higher
						    	// gain.
						    	delta = delta / (1 + sign/(float)10);
						    	break;
						    }
						    prevGain = gain;
						    // Multiplicative 10% step, for example 1e-4 becomes 9e-5 while sign is
						    // -1.
						    delta = delta + (sign*delta/(float)10);
				    																	
		    				}while (++k < 100);
			    		
				    	// If 100 trials pass without a second drop, delta here is the next step,
				    	// not a value that was tried.
				    	rls.lambda = delta;
			    		//----- Make local copies of signals -----------------------------------------------
					    				
						ToolboxSignal.copy(g, gCopy2);
						ToolboxSignal.copy(h, hCopy2);
						ToolboxSignal.copy(reference, refCopy2);
						
				    	// Run again at the chosen lambda, because g still holds the result of the
				    	// last trial.
				    	rls.process(g, h, null, parameters);
				    	
				    	//------ Store final gain ---------------------------------------------------------
				    	
				    	gain = ToolboxSignal.calculateSER(g,reference) - initialSER;
				    	
						//----- Store diff in SER --------------------------------------------------------
					
						mWriter.addValue(gain);
	    				    				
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
