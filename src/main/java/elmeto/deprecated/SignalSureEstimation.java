package elmeto.deprecated;

import ij.IJ;

import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * This class provides static methods to estimate the best regularisation
 * factor lambda. If the variance of the noise is unknown, it is also
 * estimated.
 */
public class SignalSureEstimation {
 
	/**
	 * Estimates the optimal lambda regularisation parameter value using the
	 * Stein Unbiased Risk Estimator. The noise standard deviation is
	 * estimated from g. In this method, the estimation is done using Newton
	 * method to find the estimated lambda. First of all, an initial guess is
	 * obtained by testing different values of lambda, then the Newton method
	 * is used to find a better estimation. Attention: this method can be
	 * computationally expensive !
	 * @param g The blurred and noisy signal
	 * @param h The blurring filter
	 * @return the optimal lambda value
	 */
	public static float getOptimalLambda(Signal g, Signal h){
		float sigma = ToolboxSignal.estimateSigma(g, false, null);
		return getOptimalLambda(g, h, sigma);
	}
	
	/**
	 * Estimates the optimal lambda regularisation parameter value using the
	 * Stein Unbiased Risk Estimator. In this method, the estimation is done
	 * using Newton method to find the estimated lambda. First of all, an
	 * initial guess is obtained by testing different values of lambda, then
	 * the Newton method is used to find a better estimation. Attention: this
	 * method can be computationally expensive !
	 * @param g The blurred and noisy signal
	 * @param h The blurring filter
	 * @param sigma The standard deviation of the noise
	 * @return the optimal lambda value
	 */
	public static float getOptimalLambda(Signal g, Signal h, float sigma){
		// This starting value is replaced by getInitialLambda below before it is read.
		float lambda = 0.00015f * sigma * sigma;
		int i = 0;
		float oldLambda;
		//calculate fft laplacian
		Signal laplacian = new Signal(g.N);
		// g, h and laplacian are all read as interleaved real/imaginary pairs over g.extLength, so
		// they must share this layout and size.
		ToolboxSignal.laplacian2D3D(laplacian);
		
		// Newton is started from the coarse search result rather than from a fixed value.
		lambda = getInitialLambda(g, h, laplacian, sigma);
		do {
			oldLambda = lambda;
			// Newton step on the risk: lambda -= R'(lambda) / R''(lambda).
			lambda = lambda - 
			   evaluateRiskDerivate(g, h, laplacian, lambda, sigma) / 
			   evaluateRiskSecondDerivate(g, h, laplacian, lambda, sigma);
			// After 100 steps the error is shown once and the loop condition ends the loop; the
			// last lambda is still returned.
			if(++i > 100)
				IJ.error("lambda estimation failed");
		} 
		while(Math.abs((oldLambda - lambda)/lambda) > 0.001f && i <= 100);			
		return lambda;
	}
	
	/**
	 * Tries to find the starting point for the Newton method optimization.
	 * This is done by dividing the initial lambda (supposed to be very large)
	 * and calculating the risk. As soon as the risk starts to grow again, the
	 * previous lambda is chosen as starting point for Newton optimization.
	 * @param g The blurred and noisy signal
	 * @param h The blurring filter
	 * @param laplacian The convolution of dirac with a laplacian filter
	 * @param sigma The standard deviation of the noise
	 * @return the starting guess for lambda
	 */
	public static float getInitialLambda(Signal g, Signal h, Signal laplacian, 
			float sigma){
		// Starts at 10 and halves up to 100 times, so the smallest value tried is 10 / 2^100,
		// about 7.9e-30.
		float lambda = 10;
		float optimalLambda = 10;
		float divisionFactor = 2.0f;
		float oldRisk;
		float currentRisk;
			
		oldRisk = evaluateRisk(g, h, laplacian, lambda, sigma);
		int i = 0;
		while(true) {
			if(++i > 100)
				break;
			//divide lambda
			lambda /= divisionFactor;
			//evaluate risk
			currentRisk = evaluateRisk(g, h, laplacian, lambda, 
					sigma);
			// Ties also move on, so a flat risk keeps lowering lambda.
			if(currentRisk <= oldRisk){
				oldRisk = currentRisk;
				optimalLambda = lambda;
			}
			else if(currentRisk > oldRisk)
				return optimalLambda;
		}
		return optimalLambda;
	}
	
	/**
	 * Evaluate the risk of the Stein Unbiased Estimate.
	 * @param g The blurred and noisy signal
	 * @param h The blurring filter
	 * @param laplacian The convolution of dirac with a laplacian operator
	 * @param lambda The regularisation factor
	 * @param sigma The standard deviation of the noise
	 * @return the estimated risk
	 */
	public static float evaluateRisk(Signal g, Signal h, Signal laplacian,
			float lambda, float sigma){
		double Gm2;	//modulus square of g
		double Hm2;	//modulus square of h
		double Lm2;	//modulus square of the laplacian
		double risk = 0;
		// Steps by 2 because each frequency is stored as a real/imaginary pair at i and i+1;
		// extLength must be even.
		for(int i = 0; i < g.extLength; i+=2) {
			Gm2 = modulusSquare(g.array[i], g.array[i+1]);
			Hm2 = modulusSquare(h.array[i], h.array[i+1]);
			Lm2 = modulusSquare(laplacian.array[i], laplacian.array[i+1]);
			// Each term is divided by (Hm2 + lambda*Lm2)^2, so the sum is finite only while that
			// is nonzero at every frequency. The sum is kept in double to limit rounding across
			// many frequencies.
			risk += (Hm2 * Gm2 + 2 * (Hm2 + lambda * Lm2) * 
					(g.length * sigma * sigma - Gm2)) / 
				   (Hm2 + lambda * Lm2) / (Hm2 + lambda * Lm2) / g.length / g.length;
		}
		return (float)risk;
	}
	
	/**
	 * Evaluate the derivative of the risk relative to the regularisation
	 * parameter.
	 * @param g The blurred and noisy signal
	 * @param h The blurring filter
	 * @param laplacian The convolution of dirac with a laplacian filter
	 * @param lambda The regularisation parameter
	 * @param sigma The standard deviation of the noise
	 * @return the derivative of the risk
	 */
	public static float evaluateRiskDerivate(Signal g, Signal h, 
			Signal laplacian, float lambda, float sigma){
		double Gm2;	//modulus square of g
		double Hm2;	//modulus square of h
		double Lm2;	//modulus square of the laplacian
		double riskDerivate = 0;
		for(int i = 0; i < g.extLength; i+=2) {
			Gm2 = modulusSquare(g.array[i], g.array[i+1]);
			Hm2 = modulusSquare(h.array[i], h.array[i+1]);
			Lm2 = modulusSquare(laplacian.array[i], laplacian.array[i+1]);
			// Derivative of the risk term in lambda. The denominator is now cubed, and the 2.0
			// literal makes the term double.
			riskDerivate += 2.0 * Lm2 * 
				(-Hm2 * Gm2 + (Hm2 + lambda * Lm2) * 
			(Gm2 - g.length * sigma * sigma)) / 
				(Hm2 + lambda * Lm2) / (Hm2 + lambda * Lm2) / 
				(Hm2 + lambda * Lm2) / g.length / g.length;
		}
		return (float)riskDerivate;
	}
	
	/**
	 * Evaluate the second derivative of the risk relative to the 
	 * regularisation parameter.
	 * @param g The blurred and noisy signal
	 * @param h The blurring filter
	 * @param laplacian The discrete laplacian operator
	 * @param lambda The regularisation parameter
	 * @param sigma The standard deviation of the noise
	 * @return the second derivative of the risk
	 */
	public static float evaluateRiskSecondDerivate(Signal g, Signal h, Signal laplacian,
			float lambda, float sigma){
		double Gm2;	//modulus square of g
		double Hm2;	//modulus square of h
		double Lm2;	//modulus square of the laplacian
		double riskSecondDerivate = 0;
		for(int i = 0; i < g.extLength; i+=2) {
			Gm2 = modulusSquare(g.array[i], g.array[i+1]);
			Hm2 = modulusSquare(h.array[i], h.array[i+1]);
			Lm2 = modulusSquare(laplacian.array[i], laplacian.array[i+1]);
			// Second derivative in lambda, with the denominator to the fourth power. Its sign
			// decides the direction of the Newton step.
			riskSecondDerivate += 4.0 * Lm2 * Lm2 * 
			(1.5 * Hm2 * Gm2 + (Hm2 + lambda * Lm2) * 
				(-Gm2 + g.length * sigma * sigma)) / 
				(Hm2 + lambda * Lm2) / (Hm2 + lambda * Lm2) / 
				(Hm2 + lambda * Lm2) / (Hm2 + lambda * Lm2) / 
				g.length / g.length;
		}
		return (float)riskSecondDerivate;
	}
	
	/**
	 * A private function to calculate the squared modulus of a complex number
	 * @param real the real part
	 * @param imag the imaginary part
	 * @return |z|^2, with z = real + imag * i
	 */
	private static float modulusSquare(float real, float imag){
		return real * real + imag * imag;
	}
	
}
