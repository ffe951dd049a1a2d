/*
 * Checks ToolboxWavelet on 2D and 3D Signals for shapes 0 to 4 with 2 scales, and its noise
 * estimate. The energy of the approximation w.s plus the detail bands w.w[j][m] must equal the
 * input energy. transformInverse followed by inverseDFT must restore the input.
 */
package toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolboxWaveletTest {

	@Test
	public void everyFamilyReconstructsIn2DAnd3D() {
		int[][] sizes = {{16, 32}, {8, 8, 16}};
		for (int[] n : sizes)
			for (int shape = 0; shape < 5; shape++) {
				Signal s = ToolboxFourierTest.random(n);
				Signal original = (Signal) s.clone();
				SignalWavelet w = new SignalWavelet(n, 2);
				ToolboxWavelet wavelet = new ToolboxWavelet(w, shape, false, null);
				wavelet.transform(s, w, 2);
				// orthonormal: the coefficients keep the energy
				float energy = ToolboxSignal.norm2(w.s);
				for (int j = 0; j < 2; j++)
					for (int m = 0; m < w.M; m++)
						energy += ToolboxSignal.norm2(w.w[j][m]);
				assertEquals("family " + shape, ToolboxSignal.norm2(original), energy, 1e-3 * energy);
				wavelet.transformInverse(w, s);
				// transformInverse leaves a spectrum in s, so inverseDFT brings it back to
				// samples.
				new ToolboxFourier(n, false, null).inverseDFT(s);
				ToolboxFourierTest.assertClose(original, s, 1e-3);
			}
	}

	@Test
	public void noiseIsEstimatedFromSignalOrSpectrum() {
		Signal s = new Signal(new int[] {64, 64});
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				s.array[y * s.extN[1] + x] = 100 + 50 * (float) Math.sin(x / 10.0) * (float) Math.cos(y / 7.0)
						+ 5 * (float) random.nextGaussian();
		float sigma = ToolboxSignal.estimateSigma(s, false, null);
		assertEquals(5, sigma, 0.5);
		new ToolboxFourier(s.N, false, null).forwardDFT(s);
		// After forwardDFT the estimate from the spectrum must match the one from the samples
		// within 1e-3.
		assertEquals(sigma, ToolboxSignal.estimateSigma(s, false, null), 1e-3);
	}
}
