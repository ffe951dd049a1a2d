/*
 * Compares, over a fixed grid of 21 regularization weights, the error of regularized inverse
 * filtering measured against the known original with the error predicted by risk estimation, then
 * asks RiskEstimation for its optimal weight. process scales the data, moves y, h and xorig to the
 * Fourier domain, filters fresh clones for each weight, writes the weights and both error curves
 * to a Matlab file and plots them against log10 of the weight.
 */
package elmeto.test;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.RegularizedInverseFiltering;
import elmeto.algo.RiskEstimation;

import ij.gui.Plot;

import java.awt.Color;
import java.util.Properties;

import javax.swing.JPanel;

import toolbox.MatlabWriter;
import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.gui.LogSingleton;

/**
 * Test risk estimation and optimal regularization parameter estimation.
 *
 */
public class TestRiskEstimation extends AbstractAlgorithm {

    private JPanel jPanel = null;
    
    public TestRiskEstimation() {
        super();
        jPanel = new JPanel();
        jPanel.setLayout(gbLayout);                                
        jPanel.setName("jPanelTestRiskEstimation");
    }
    
    public JPanel getJPanel() {
        return jPanel;
    }

    public String getName() {
        return "Test Risk Estimation";
    }
    
    public boolean process(Signal y, Signal h, Signal xorig, Parameters parameters) {
    		
    		ToolboxFourier tbFourier = new ToolboxFourier(y.N,parameters.useFFTW,parameters.wisdomFileName);
    		LogSingleton Log = LogSingleton.getInstance();
    		
    		//----- Create RegularizedInverseFiltering object --------------------------------------
    		
        RegularizedInverseFiltering regInvFilt = new RegularizedInverseFiltering();
        
        regInvFilt.regParamEst = false;
        regInvFilt.noiseParamEst = false;
    	regInvFilt.gamma = 1.0544513f;
        regInvFilt.sigma = 9.696713f;
    			
		// y and sigma are divided by the same gamma, so their ratio is kept; this must come before
		// y is cloned into yhat so the transform sees the scaled data.
		ToolboxSignal.multiplyConstant(y, 1f/regInvFilt.gamma);
		regInvFilt.sigma /= regInvFilt.gamma;
			
		//----------------------------------------------------------------------------------------

		MatlabWriter mWriter = new MatlabWriter(
				parameters.getDirectory() , "RMSE"); 
		mWriter.openFile();
        
		
		Signal xorighat = (Signal)xorig.clone();
		tbFourier.forwardDFT(xorighat);
		
		//----- Calculate Fourier transform ----------------------------------------------------
		
	    Signal yhat = (Signal)y.clone();
	    tbFourier.forwardDFT(yhat);
	    
	    Signal hhat = (Signal)h.clone();
	    tbFourier.forwardDFT(hhat);
	    
	    Signal lhat = new Signal(y.N);
	    ToolboxSignal.laplacian2D3D(lhat);
	    
    	// lambda[k] = 2^(k-10) * 1e-4, so lambda[0] is about 9.77e-8, lambda[10] is exactly 1e-4
    	// and lambda[20] is 0.1024.
    	float[] lambda = new float[21];
    	
    	for (int k = 0; k <= 20; k++) {
    		lambda[k] = (float)(Math.pow(2.0, k-10)*0.0001);
    	}

    	float[] index = new float[lambda.length];
    	// Plot abscissa: each step in k adds log10(2), about 0.301, so index runs from about -7.01
    	// to -0.99.
    	for (int k = 0; k < lambda.length; k++) index[k] = (float)Math.log10(lambda[k]);
    	
    	float[] rmseOracle = new float[lambda.length];
    	float[] rmseEst = new float[lambda.length];
    	
			Log.start("Exhaustive search for optimal regularization parameter",0);

			for (int k = 0; k < lambda.length; k++) {
	    			
					// The regInvFilt call leaves its estimate in yhattmp, so each weight starts
					// from fresh clones and yhat and hhat stay intact for the risk formula.
					Signal yhattmp = (Signal)yhat.clone();
					Signal hhattmp = (Signal)hhat.clone();
					
					//---- RLS Estimation --------------------------------------------------------------
					
					regInvFilt.regInvFilt(yhattmp, hhattmp, lambda[k]);
					
					// Oracle error: distance between the filtered spectrum and the spectrum of the
					// original, which is known only in this test.
					rmseOracle[k] = (float)Math.sqrt(ToolboxSignal.norm2DifferenceDouble(yhattmp, xorighat))/y.length;
					// Estimated error: the squared norm of xorig plus the estimated risk for this
					// weight, with sigma squared as the noise variance, is divided by the length
					// before the square root.
					rmseEst[k] = (float)Math.sqrt((ToolboxSignal.norm2(xorig) + RiskEstimation.evaluateRisk(yhat, hhat, lhat, lambda[k], (float)Math.pow(regInvFilt.sigma,2)))/y.length);
					
			}
			
			Log.acknowledge(0);
    	
			Log.setProgressLength(50);
			Log.start("Newton search for optimal regularization parameter",0);
    	
    	// The same scaled noise variance as in the grid, so the returned weight can be compared
    	// with the minimum of the RMSEEst curve.
    	float lambdaOptEst = RiskEstimation.getOptimalLambda(yhat, hhat, (float)Math.pow(regInvFilt.sigma,2));
    		
    	Log.acknowledge(0);
    	
    	Log.setProgressLength(100);
    	Log.append("Optimal regularization parameter: " + lambdaOptEst,0);
    	
    	mWriter.writeArray("lambda", lambda);
    	mWriter.writeArray("RMSEOracle", rmseOracle);
    	mWriter.writeArray("RMSEEst", rmseEst);
    	    	
    	mWriter.closeFile();
    	
        // Blue is the estimated curve, red the oracle curve; the vertical range is fixed at 0 to
        // 500 whatever the values.
        Plot plot = new Plot("RMSE vs. lambda", "log10(lambda)", "RMSE", (float[]) null, (float[]) null);
        plot.setLimits(min(index),max(index),0,500);
    		plot.setColor(Color.BLUE);
        plot.addPoints(index, rmseEst, Plot.LINE);
        plot.setColor(Color.RED);
        plot.addPoints(index, rmseOracle, Plot.LINE);
        plot.draw();
        plot.show();
        
        return true;
    }

    /**
     * Linear scan that starts from in[0], so the array must hold at least one element.
     */
    private float min(float[] in){
    	float m = in[0];
    	for (int k = 1; k < in.length; k++){
    		if (in[k] < m) m = in[k];
    	}
    	return m;
    }
    
    /**
     * Same scan as min with the comparison reversed.
     */
    private float max(float[] in){
    	float m = in[0];
    	for (int k = 1; k < in.length; k++){
    		if (in[k] > m) m = in[k];
    	}
    	return m;
    }
    
    /**
     * The parameter hooks do nothing; gamma, sigma and the weight grid are fixed inside process.
     */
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
