package elmeto.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import elmeto.Parameters;
import elmeto.algo.AbstractAlgorithm;
import elmeto.algo.Images;
import elmeto.deprecated.SureLambdaEstimation;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each evaluation algorithm, run on a 16x16 image with a ground truth, writes its MATLAB file with
 * its arrays and finite values.
 */
public class EvaluationAlgorithmsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeImages() {
		Images.closeAll();
	}

	/** Runs the algorithm on a blurred noisy image and checks the file's arrays in the SER folder. */
	private void run(AbstractAlgorithm algorithm, String file, String... arrays) throws Exception {
		run(16, folder.getRoot(), algorithm, file, arrays);
	}

	/** The same on an n x n image, with the file looked up in the given directory. */
	private void run(int n, File directory, AbstractAlgorithm algorithm, String file, String... arrays) throws Exception {
		Images.gaussian("psf", n, 1, 1.0);
		Images.sharp("truth", n);
		Parameters parameters = Images.parameters("psf", folder.getRoot());
		ImagePlus image = new elmeto.algo.Convolution().execute(parameters, Images.sharp("sharp", n));
		image.setTitle("image");
		java.util.Random random = new java.util.Random(1);
		float[] pixels = (float[]) image.getProcessor().getPixels();
		for (int i = 0; i < pixels.length; i++)
			pixels[i] += 10 * (float) random.nextGaussian();
		parameters.useSER = true;
		parameters.nameSER = "truth";
		assertNotNull(algorithm.execute(parameters, image));
		String text = new String(Files.readAllBytes(new File(directory, file + ".m").toPath()));
		for (String array : arrays)
			assertTrue(file + " " + array, text.contains(array + " = ["));
		assertFalse(file + ": " + text, text.contains("NaN") || text.contains("Infinity"));
	}

	/** The values of an array of a MATLAB file in the SER folder. */
	private float[] values(String file, String array) throws Exception {
		String text = new String(Files.readAllBytes(new File(folder.getRoot(), file + ".m").toPath()));
		int start = text.indexOf(array + " = [") + array.length() + 4;
		String[] items = text.substring(start, text.indexOf(']', start)).split(",");
		float[] values = new float[items.length];
		for (int i = 0; i < items.length; i++)
			values[i] = Float.parseFloat(items[i].trim());
		return values;
	}

	@Test
	public void iterativeAlgorithmTests() throws Exception {
		run(new TestRichardsonLucy(), "TestRichardsonLucyimage", "bsnr", "trial0", "trial2");
		run(new TestRichardsonLucyTV(), "TestRichardsonLucyTVimage", "bsnr", "trial0");
		run(new TestLandweber(), "TestLandweberPosimage", "bsnr", "trial0", "trial4");
		run(new TestTikhonov(), "TestTikhonovPosimage", "bsnr", "trial0");
	}

	@Test
	public void regularizationTests() throws Exception {
		run(new TestRLS(), "TestRLSimage", "bsnr", "trial0", "trial3");
		run(new TestLambdaEstimation(), "TestLambdaOracleimage", "bsnr", "trialOrLa4");
		for (String file : new String[] {"TestLambdaEstimimage", "TestGainOracleimage", "TestGainEstimimage"})
			assertTrue(new File(folder.getRoot(), file + ".m").exists());
		// The oracle lambda is the one of the oracle gain: the sweep's start, estimate/5, when the
		// gain drops at the next step, as it does in some of the 155 sweeps.
		float smallest = Float.MAX_VALUE;
		for (int trial = 0; trial < 5; trial++) {
			float[] oracle = values("TestLambdaOracleimage", "trialOrLa" + trial);
			float[] estimate = values("TestLambdaEstimimage", "trialEsLa" + trial);
			for (int i = 0; i < oracle.length; i++)
				smallest = Math.min(smallest, oracle[i] / estimate[i]);
		}
		assertEquals(0.2, smallest, 1e-3);
		run(new TestSigmaEstimation(), "TestSigmaimagepsf", "bsnr", "trial0");
		run(new TestInverseEpsilon(), "TestEpsilonimage", "bsnr", "trial0");
	}

	/** Test Risk Estimation writes its RMSE file into the plug-in's directory and plots it. */
	@Test
	public void riskEstimationTest() throws Exception {
		System.setProperty("plugins.dir", folder.getRoot().getPath());
		if (ij.IJ.getInstance() == null)
			new ij.ImageJ(ij.ImageJ.NO_SHOW);
		File directory = new File(new Parameters().getDirectory());
		assertTrue(directory.mkdirs());
		// 16x16 has too few frequencies: the risk estimate can then fall below -||x||^2.
		run(32, directory, new TestRiskEstimation(), "RMSE", "lambda", "RMSEOracle", "RMSEEst");
		assertNotNull(ij.WindowManager.getImage("RMSE vs. lambda"));
	}

	@Test
	public void waveletForwardAndFFTTests() throws Exception {
		run(new TestWaveletTransform(), "WaveTest", "serWaveletTest");
		assertNotNull(ij.WindowManager.getImage("Wavelet Transform"));
		run(new TestForWaRD(), "ForWaRD", "serForWaRD");
		run(new TestForWaRDTest(), "TestForWaRDTestPosimage", "bsnr", "trial0");
		// the final SER against the reference at the noisy image's scale, as the initial one
		for (float gain : values("TestForWaRDTestPosimage", "trial0"))
			assertTrue(gain > 0);
		run(new FFTBenchmark(), "BenchFFT", "serBenchFFT");
	}

	@Test
	public void sureLambdaEstimationWithOracleAndWithEstimation() throws Exception {
		SureLambdaEstimation sure = new SureLambdaEstimation();
		Properties properties = new Properties();
		properties.setProperty("sureTestOracle", "true");
		properties.setProperty("sureTestStartLambda", "0.001");
		sure.loadParameters(properties);
		run(sure, "SureLambdaEstimation", "lambda", "oracleRisk", "oracleRiskDerivate");
		properties.setProperty("sureTestOracle", "false");
		properties.setProperty("sureTestEstimateSigma", "true");
		properties.setProperty("sureTestEstimateLambda", "true");
		sure.loadParameters(properties);
		Images.closeAll();
		run(sure, "SureLambdaEstimation", "lambda");
	}
}
