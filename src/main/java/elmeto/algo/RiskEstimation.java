package elmeto.algo;

import elmeto.deprecated.SignalSureEstimation;

import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * Stein unbiased risk estimate of the regularized inverse filter, and the lambda that minimizes
 * it.
 */
public class RiskEstimation {

	/**
	 * Estimate of ||x_lambda - x||^2 - ||x||^2 in the spatial domain, x_lambda the regularized
	 * inverse filter estimate conj(H) Y / (|H|^2 + lambda |L|^2).
	 * 
	 * @param yhat is the spectrum of the data
	 * @param hhat is the spectrum of the PSF
	 * @param lhat is the spectrum of the Laplacian
	 * @param lambda is the regularization weight
	 * @param sigma2 is the variance of the noise in the spatial domain
	 * @return the estimated risk
	 */
	public static float evaluateRisk(Signal yhat, Signal hhat, Signal lhat, float lambda, float sigma2) {
		double risk = 0;
		for (int i = 0; i < yhat.extLength / 2; i++) {
			double y2 = modulusSquare(yhat, i);
			double h2 = modulusSquare(hhat, i);
			double a = h2 + lambda * modulusSquare(lhat, i);
			double term = (h2 * y2 / a - 2 * (y2 - yhat.length * sigma2)) / a;
			// the stored half is weighted as ToolboxSignal.norm2 weights it
			if (ToolboxSignal.isCountedOnce(yhat, i))
				risk += term;
			else
				risk += 2 * term;
		}
		return (float) (risk / yhat.length);
	}

	/**
	 * The lambda that minimizes the risk: a coarse search, then Newton steps.
	 */
	public static float getOptimalLambda(Signal yhat, Signal hhat, float sigma2) {
		return SignalSureEstimation.getOptimalLambda(yhat, hhat, (float) Math.sqrt(sigma2));
	}

	private static double modulusSquare(Signal s, int i) {
		return (double) s.array[2 * i] * s.array[2 * i] + (double) s.array[2 * i + 1] * s.array[2 * i + 1];
	}
}
