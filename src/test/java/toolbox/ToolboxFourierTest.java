/*
 * Checks ToolboxFourier on Signal, whose last dimension is stored with padding. N holds the true
 * sizes and extN the stored sizes, and a forward transform leaves an interlaced half spectrum.
 * random() fills only the true samples of each row, and assertClose compares only those when the
 * expected signal is real. The tests cover a round trip, agreement with a direct DFT, and
 * agreement between FFTW and Java together with the wisdom file.
 */
package toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolboxFourierTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Signal random(int... n) {
		Signal s = new Signal(n);
		// The seed is the number of dimensions, so a call with the same sizes gives the same
		// values again.
		Random random = new Random(n.length);
		for (int i = 0; i < s.extLength; i++)
			if (i % s.extN[s.D - 1] < s.N[s.D - 1])
				s.array[i] = (float) random.nextGaussian();
		return s;
	}

	static void assertClose(Signal expected, Signal actual, double tolerance) {
		assertEquals(expected.isReal, actual.isReal);
		for (int i = 0; i < expected.extLength; i++)
			if (!expected.isReal || i % expected.extN[expected.D - 1] < expected.N[expected.D - 1])
				assertEquals("at " + i, expected.array[i], actual.array[i], tolerance);
	}

	@Test
	public void javaRoundTripGivesBackTheInput() {
		// Odd and even sizes from 1D to 4D.
		int[][] sizes = {{7}, {8}, {5, 6}, {6, 7}, {3, 4, 5}, {4, 6, 7}, {2, 3, 4, 5}};
		for (int[] n : sizes) {
			Signal s = random(n);
			Signal original = (Signal) s.clone();
			ToolboxFourier fourier = new ToolboxFourier(n, false, null);
			fourier.forwardDFT(s);
			assertTrue(!s.isReal);
			fourier.inverseDFT(s);
			assertClose(original, s, 1e-4);
		}
	}

	@Test
	public void spectrumMatchesTheDirectDFT() {
		int ny = 5, nx = 6;
		Signal s = random(ny, nx);
		Signal spectrum = (Signal) s.clone();
		new ToolboxFourier(s.N, false, null).forwardDFT(spectrum);
		for (int ky = 0; ky < ny; ky++)
			for (int kx = 0; kx <= nx / 2; kx++) {
				double re = 0, im = 0;
				for (int y = 0; y < ny; y++)
					for (int x = 0; x < nx; x++) {
						double phase = -2 * Math.PI * ((double) ky * y / ny + (double) kx * x / nx);
						re += s.array[y * s.extN[1] + x] * Math.cos(phase);
						im += s.array[y * s.extN[1] + x] * Math.sin(phase);
					}
				// Bin kx keeps its real part at 2*kx and its imaginary part at 2*kx+1 of row ky.
				assertEquals(re, spectrum.array[ky * s.extN[1] + 2 * kx], 1e-4);
				assertEquals(im, spectrum.array[ky * s.extN[1] + 2 * kx + 1], 1e-4);
			}
	}

	@Test
	public void fftwGivesTheJavaSpectrumAndRoundTripAndKeepsWisdom() {
		String wisdom = new File(folder.getRoot(), "Wisdom").getPath();
		int[][] sizes = {{5, 6}, {6, 7}, {3, 4, 5}, {4, 6, 7}};
		for (int[] n : sizes) {
			Signal s = random(n);
			Signal java = (Signal) s.clone();
			ToolboxFourier fftw = new ToolboxFourier(n, true, wisdom);
			new ToolboxFourier(n, false, null).forwardDFT(java);
			fftw.forwardDFT(s);
			assertClose(java, s, 1e-3);
			fftw.inverseDFT(s);
			// random(n) rebuilds the same input from its seed, because s itself was transformed in
			// place.
			assertClose(random(n), s, 1e-4);
		}
		// After the FFTW transforms the wisdom file must exist and be non-empty.
		assertTrue(new File(wisdom).length() > 0);
	}
}
