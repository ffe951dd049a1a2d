/*
 * Tests RegularizedInverseFiltering and RiskEstimation in the Fourier domain. blurred() convolves
 * a sharp image with a Gaussian PSF and adds seeded noise. spectrum() takes the forward DFT of a
 * copy. psf() normalises a Gaussian to unit sum and recentres it. Spectra are filtered in place by
 * regInvFilt and brought back by inverseDFT before they are compared with the sharp image.
 */
package elmeto.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import elmeto.Parameters;

import ij.ImagePlus;

import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;

public class RegularizedInverseFilteringTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeImages() {
		Images.closeAll();
	}

	/** The sharp image blurred by a Gaussian PSF, with seeded Gaussian noise of the given deviation. */
	private ImagePlus blurred(ImagePlus sharp, double psfSigma, float noise) {
		Images.gaussian("psf", sharp.getWidth(), 1, psfSigma);
		ImagePlus blurred = new Convolution().execute(Images.parameters("psf", folder.getRoot()), sharp);
		float[] pixels = (float[]) blurred.getProcessor().getPixels();
		// The fixed seed 1 makes the noise the same on every run, so the thresholds below are
		// repeatable.
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] += noise * (float) random.nextGaussian();
		return blurred;
	}

	private Signal spectrum(Signal s) {
		// The copy keeps the caller's signal in the spatial domain, because forwardDFT overwrites
		// its argument.
		Signal hat = (Signal) s.clone();
		new ToolboxFourier(s.N, false, null).forwardDFT(hat);
		return hat;
	}

	/** The normalized, recentred PSF as the plug-in prepares it. */
	private Signal psf(int n, double sigma) {
		Signal h = new Signal(Images.gaussian("h", n, 1, sigma));
		// Scaling by 1 over the sum makes the samples add up to 1, so filtering keeps the image's
		// overall level.
		ToolboxSignal.multiplyConstant(h, 1 / ToolboxSignal.sum(h));
		ToolboxSignal.fftShift(h, new int[] {n / 2, n / 2});
		return h;
	}

	@Test
	public void estimatingLambdaAndNoiseImprovesABlurredNoisyImage() {
		ImagePlus sharp = Images.sharp("sharp", 128);
		ImagePlus blurred = blurred(sharp, 1.0, 5);
		Parameters parameters = Images.parameters("psf", folder.getRoot());
		ImagePlus output = new RegularizedInverseFiltering().execute(parameters, blurred);
		assertTrue(Images.ser(output, sharp) > Images.ser(blurred, sharp) + 1);
	}

	@Test
	public void riskEstimateFollowsTheTrueErrorAndItsMinimum() {
		Signal x = new Signal(Images.sharp("sharp", 64));
		Signal y = new Signal(blurred(Images.sharp("original", 64), 1.0, 5));
		Signal yhat = spectrum(y), hhat = spectrum(psf(64, 1.0));
		Signal lhat = new Signal(x.N);
		ToolboxSignal.laplacian2D3D(lhat);
		RegularizedInverseFiltering filter = new RegularizedInverseFiltering();
		float bestLambda = 0, bestError = Float.MAX_VALUE;
		// Lambda doubles from 1e-4 while it stays below 1, giving 14 values from 1e-4 up to about
		// 0.82.
		for (float lambda = 1e-4f; lambda < 1; lambda *= 2) {
			Signal estimate = (Signal) yhat.clone();
			filter.regInvFilt(estimate, hhat, lambda);
			new ToolboxFourier(x.N, false, null).inverseDFT(estimate);
			float error = ToolboxSignal.norm2Difference(estimate, x);
			// 25 is the square of the noise deviation 5 used in blurred().
			float risk = RiskEstimation.evaluateRisk(yhat, hhat, lhat, lambda, 25);
			if (lambda > 0.005)
				assertEquals(error, ToolboxSignal.norm2(x) + risk, 0.1 * error);
			if (error < bestError) {
				bestError = error;
				bestLambda = lambda;
			}
		}
		float lambda = RiskEstimation.getOptimalLambda(yhat, hhat, 25);
		// The lambda estimated from the data alone must lie within a factor of 3 of the best
		// lambda on the grid.
		assertTrue(lambda > bestLambda / 3 && lambda < bestLambda * 3);
	}

	@Test
	public void withoutRegularizationTheFilterInvertsANoiseFreeBlur() {
		ImagePlus sharp = Images.sharp("sharp", 32);
		Signal yhat = spectrum(new Signal(blurred(sharp, 0.6, 0)));
		// With no noise and lambda 0 the filter is a plain inverse, and the result must match the
		// sharp image within 1e-6 of its norm.
		new RegularizedInverseFiltering().regInvFilt(yhat, spectrum(psf(32, 0.6)), 0);
		new ToolboxFourier(yhat.N, false, null).inverseDFT(yhat);
		Signal x = new Signal(sharp);
		assertTrue(ToolboxSignal.norm2Difference(yhat, x) < 1e-6 * ToolboxSignal.norm2(x));
	}
}
