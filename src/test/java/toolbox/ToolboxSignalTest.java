package toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolboxSignalTest {

	@Test
	public void poissonNoiseHasTheLevelAsMeanAndVariance() {
		for (float level : new float[] {3, 10000}) {
			Signal s = new Signal(new int[] {64, 64});
			ToolboxSignal.addConstant(s, level, 0);
			ToolboxSignal.addNoisePoisson(s);
			float mean = ToolboxSignal.sum(s) / s.length;
			float variance = ToolboxSignal.norm2Difference(s, mean) / s.length;
			assertEquals(level, mean, 0.05 * level);
			assertEquals(level, variance, 0.1 * level);
		}
	}

	/** The stored half of a spectrum counts for the whole: Parseval holds for every row width. */
	@Test
	public void spectrumEnergyFollowsParsevalForEveryWidth() {
		for (int n = 5; n <= 8; n++) {
			Signal s = ToolboxFourierTest.random(4, n);
			Signal spectrum = (Signal) s.clone();
			new ToolboxFourier(s.N, false, null).forwardDFT(spectrum);
			assertEquals("width " + n, s.length * ToolboxSignal.norm2(s), ToolboxSignal.norm2(spectrum),
					1e-4 * s.length * ToolboxSignal.norm2(s));
		}
	}

	/** Pixels and lines of a spectrum, stored or mirrored, on every row. */
	@Test
	public void complexPixelsAndLinesReadTheWholeSpectrum() {
		Signal s = ToolboxFourierTest.random(4, 8);
		new ToolboxFourier(s.N, false, null).forwardDFT(s);
		int[] factor = new int[2];
		ToolboxSignal.calculateFactors(s, factor);
		float[] pixel = new float[2];
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 8; x++) {
				assertTrue(ToolboxSignal.getComplexPixel(s, new int[] {y, x}, factor, pixel));
				// a stored bin, or the conjugate of its mirror
				int my = x <= 4 ? y : (4 - y) % 4, mx = x <= 4 ? x : 8 - x;
				assertEquals(s.array[my * s.extN[1] + 2 * mx], pixel[0], 1e-4);
				assertEquals((x <= 4 ? 1 : -1) * s.array[my * s.extN[1] + 2 * mx + 1], pixel[1], 1e-4);
			}
		float[] real = new float[2], imag = new float[2];
		assertTrue(ToolboxSignal.getDeinterlacedLine(s, new int[] {1, 0}, real, imag, 2, true));
		assertEquals(s.array[s.extN[1] + 2], real[1], 1e-4);
		assertEquals(s.array[s.extN[1] + 3], imag[1], 1e-4);
	}

	/** A Gaussian fills every sample, odd sizes too, in 2D and 3D. */
	@Test
	public void gaussianFillsEverySampleOfOddSizes() {
		for (int[] n : new int[][] {{5, 7}, {3, 5, 7}}) {
			Signal s = new Signal(n);
			ToolboxSignal.addConstant(s, -1, 0);
			ToolboxSignal.gaussian2D3D(s, 2);
			assertTrue(ToolboxSignal.minimum(s) > 0);
		}
	}
}
