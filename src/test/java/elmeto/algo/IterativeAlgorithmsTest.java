/*
 * Checks the iterative deconvolution algorithms end to end. A sharp test image is blurred by the
 * Convolution algorithm with a Gaussian image titled "psf", and each algorithm must raise
 * Images.ser against the sharp image by more than 1 while keeping its minimum at or above zero.
 * Other tests check that Richardson-Lucy scores better with more iterations and that every
 * algorithm's parameters survive a save and load through Properties and return to their defaults
 * on reset. One test checks that convolution through FFTW matches the Java transform. The @After
 * hook calls Images.closeAll between tests.
 */
package elmeto.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import elmeto.Parameters;

import ij.ImagePlus;

import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import toolbox.Signal;
import toolbox.ToolboxSignal;

public class IterativeAlgorithmsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeImages() {
		Images.closeAll();
	}

	@Test
	public void eachAlgorithmImprovesABlurredImageAndStaysNonNegative() {
		ImagePlus sharp = Images.sharp("sharp", 32);
		Images.gaussian("psf", 32, 1, 1.5);
		// The parameters name the PSF by the title given to Images.gaussian just above, with the
		// rule's temporary folder as the second argument.
		Parameters parameters = Images.parameters("psf", folder.getRoot());
		ImagePlus blurred = new Convolution().execute(parameters, sharp);
		float before = Images.ser(blurred, sharp);
		AbstractAlgorithm[] algorithms = {new RichardsonLucy(), new RichardsonLucyTV(), new Landweber(),
				new TikhonovMiller()};
		for (AbstractAlgorithm algorithm : algorithms) {
			ImagePlus output = algorithm.execute(parameters, blurred);
			assertNotNull(output);
			// The result must be a separate image object, not the blurred input that every
			// algorithm in the loop receives.
			assertNotSame(blurred, output);
			assertTrue(algorithm.getName(), Images.ser(output, sharp) > before + 1);
			assertTrue(algorithm.getName(), ToolboxSignal.minimum(new Signal(output)) >= 0);
		}
	}

	@Test
	public void moreRichardsonLucyIterationsImproveANoiseFreeInput() {
		ImagePlus sharp = Images.sharp("sharp", 32);
		Images.gaussian("psf", 32, 1, 1.5);
		Parameters parameters = Images.parameters("psf", folder.getRoot());
		ImagePlus blurred = new Convolution().execute(parameters, sharp);
		RichardsonLucy richardsonLucy = new RichardsonLucy();
		float previous = Images.ser(blurred, sharp);
		// The iteration counts rise through 2, 10 and 40, and the score must rise strictly each
		// time; the first count is compared against the blurred input.
		for (int iterations : new int[] {2, 10, 40}) {
			Properties properties = new Properties();
			// The key is the algorithm name followed by "Iterations", the same prefix rule that
			// the round-trip test checks for every saved key.
			properties.setProperty(richardsonLucy.getName() + "Iterations", "" + iterations);
			richardsonLucy.loadParameters(properties);
			float ser = Images.ser(richardsonLucy.execute(parameters, blurred), sharp);
			assertTrue(ser > previous);
			previous = ser;
		}
	}

	@Test
	public void parametersSurviveASaveLoadRoundTrip() {
		AbstractAlgorithm[] algorithms = {new Convolution(), new RichardsonLucy(), new RichardsonLucyTV(),
				new Landweber(), new TikhonovMiller()};
		AbstractAlgorithm[] fresh = {new Convolution(), new RichardsonLucy(), new RichardsonLucyTV(),
				new Landweber(), new TikhonovMiller()};
		// algorithms[i] is never loaded, so it keeps the defaults, while fresh[i] takes the
		// changed values and is later reset.
		for (int i = 0; i < algorithms.length; i++) {
			Properties changed = new Properties();
			algorithms[i].saveParameters(changed);
			for (String key : changed.stringPropertyNames()) {
				assertTrue(key, key.startsWith(algorithms[i].getName()));
				String value = changed.getProperty(key);
				// Each saved value is swapped for a different one: "false" becomes "true", a value
				// with a dot such as "0.1" becomes "0.5", and any other value such as "10" becomes
				// "7".
				changed.setProperty(key, value.equals("false") ? "true" : value.contains(".") ? "0.5" : "7");
			}
			fresh[i].loadParameters(changed);
			Properties saved = new Properties();
			fresh[i].saveParameters(saved);
			// Loading then saving must give back exactly the changed set, so every key that is
			// saved must also be read by loadParameters.
			assertEquals(changed, saved);
			// reset restores the defaults
			fresh[i].reset();
			saved.clear();
			fresh[i].saveParameters(saved);
			Properties defaults = new Properties();
			algorithms[i].saveParameters(defaults);
			// The defaults come from the untouched algorithms[i], so after reset fresh[i] must
			// save the same keys and values.
			assertEquals(defaults, saved);
		}
	}

	@Test
	public void convolutionThroughFFTWGivesTheSameImage() {
		ImagePlus sharp = Images.sharp("sharp", 30);
		Images.gaussian("psf", 30, 1, 1.5);
		Parameters parameters = Images.parameters("psf", folder.getRoot());
		Signal java = new Signal(new Convolution().execute(parameters, sharp));
		// The same sharp input is convolved a second time, now through FFTW.
		parameters.useFFTW = true;
		Signal fftw = new Signal(new Convolution().execute(parameters, sharp));
		// The two results must differ by less than 1e-6 of the norm of the Java result.
		assertTrue(ToolboxSignal.norm2Difference(java, fftw) < 1e-6 * ToolboxSignal.norm2(java));
		// Running through FFTW must leave the wisdom file named in the parameters.
		assertTrue(new java.io.File(parameters.wisdomFileName).exists());
	}
}
