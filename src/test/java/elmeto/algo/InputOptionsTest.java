/*
 * Checks each input option of the run on a 32 x 32 image of squares, through Convolution with a
 * delta PSF, so a correct result equals the prepared input. The helper parameters() shows a
 * near-delta image titled "delta" and points every folder at the temporary root; each test then
 * sets one option, runs execute and compares pixels, sizes or files. A null result marks a
 * rejected setup. Images are found by title, so every test must start with no window open.
 */
package elmeto.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import elmeto.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The input options of AbstractAlgorithm.run, through Convolution with a delta PSF, which gives
 * back the prepared input.
 */
public class InputOptionsTest {

	/**
	 * Gives each test its own empty root for the SER, video, batch folders and the wisdom file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after every test so that titles such as "image", "delta" or "truth" never resolve to a
	 * window left by an earlier test.
	 */
	@After
	public void closeImages() {
		Images.closeAll();
	}

	private Parameters parameters() {
		// With sigma 0.01 every pixel but the centre (16, 16) underflows to about zero, so the
		// Gaussian acts as a unit delta.
		Images.gaussian("delta", 32, 1, 0.01);
		return Images.parameters("delta", folder.getRoot());
	}

	private float pixel(ImagePlus image, int x, int y) {
		return image.getProcessor().getPixelValue(x, y);
	}

	/**
	 * Adds offset to each expected pixel and compares every slice, 1-based, within 1e-2.
	 */
	private void assertSameImage(ImagePlus expected, ImagePlus actual, float offset) {
		assertEquals(expected.getStackSize(), actual.getStackSize());
		for (int z = 1; z <= expected.getStackSize(); z++)
			for (int y = 0; y < expected.getHeight(); y++)
				for (int x = 0; x < expected.getWidth(); x++)
					assertEquals(expected.getStack().getProcessor(z).getPixelValue(x, y) + offset,
							actual.getStack().getProcessor(z).getPixelValue(x, y), 1e-2);
	}

	@Test
	public void selectionOnlyProcessesTheSelectionAndNeedsOne() {
		ImagePlus image = Images.sharp("image", 32);
		Parameters parameters = parameters();
		parameters.useTest = true;
		// With useTest set and no selection the run is refused and gives null.
		assertNull(new Convolution().execute(parameters, image));
		image.setRoi(new Roi(4, 4, 16, 16));
		parameters.namePSF = Images.gaussian("delta16", 16, 1, 0.01).getTitle();
		ImagePlus output = new Convolution().execute(parameters, image);
		assertEquals(16, output.getWidth());
		// The selection starts at (4, 4), so output pixel (8, 6) is input pixel (12, 10).
		assertEquals(pixel(image, 12, 10), pixel(output, 8, 6), 1e-2);
	}

	@Test
	public void addedBordersEnlargeTheWindowByTheFraction() {
		Parameters parameters = parameters();
		parameters.useAddBorders = true;
		// A border of 0.5 on a 32-pixel side gives 32 + 16 = 48, so the PSF is made 48 wide to
		// match.
		parameters.percentBorder = 0.5f;
		parameters.namePSF = Images.gaussian("delta48", 48, 1, 0.01).getTitle();
		ImagePlus output = new Convolution().execute(parameters, Images.sharp("image", 32));
		assertEquals(48, output.getWidth());
		assertEquals(48, output.getHeight());
	}

	@Test
	public void everyWindowFunctionTapersTheBorderOnly() {
		ImagePlus image = Images.sharp("image", 32);
		Parameters parameters = parameters();
		parameters.useWindowing = true;
		parameters.percentWindowing = 0.5f;
		float[] edge = new float[3];
		for (int function = 0; function < 3; function++) {
			parameters.weightBorderFunction = function;
			ImagePlus output = new Convolution().execute(parameters, image);
			edge[function] = pixel(output, 1, 16);
			// Pixel (1, 16) lies inside the tapered border, while (16, 16) is far enough in to
			// stay unchanged.
			assertTrue(edge[function] < pixel(image, 1, 16));
			assertEquals(pixel(image, 16, 16), pixel(output, 16, 16), 1e-2);
		}
		// Functions 0, 1 and 2 must taper the same pixel to different values.
		assertTrue(edge[0] != edge[1] && edge[1] != edge[2]);
	}

	@Test
	public void backgroundIsEstimatedOrConstant() {
		ImagePlus image = Images.sharp("image", 32);
		Parameters parameters = parameters();
		parameters.subtractBackground = true;
		// The background of the sharp image is 10, so the estimated background takes 10 from every
		// pixel.
		assertSameImage(image, new Convolution().execute(parameters, image), -10);
		parameters.estimateBackground = false;
		parameters.background = 4;
		assertSameImage(image, new Convolution().execute(parameters, image), -4);
	}

	@Test
	public void psfIsNormalizedRecentredAndResized() {
		ImagePlus image = Images.sharp("image", 32);
		Parameters parameters = parameters();
		ij.WindowManager.getImage("delta").getProcessor().multiply(5);
		assertSameImage(image, new Convolution().execute(parameters, image), 0);
		parameters.normalizePSF = false;
		assertEquals(5 * pixel(image, 8, 8), pixel(new Convolution().execute(parameters, image), 8, 8), 1e-2);
		parameters.normalizePSF = true;
		parameters.recenterPSF = false;
		// Without recentring the delta sits at (16, 16), so the output is shifted by 16 and input
		// (8, 8) shows at (24, 24).
		assertEquals(pixel(image, 8, 8), pixel(new Convolution().execute(parameters, image), 24, 24), 1e-2);
		parameters.recenterPSF = true;
		parameters.namePSF = Images.gaussian("delta8", 8, 1, 0.01).getTitle();
		assertSameImage(image, new Convolution().execute(parameters, image), 0);
		// A 64-wide PSF is larger than the 32-wide image and the run gives null.
		parameters.namePSF = Images.gaussian("delta64", 64, 1, 0.01).getTitle();
		assertNull(new Convolution().execute(parameters, image));
	}

	@Test
	public void stacksAreProcessedIn3D() {
		ImagePlus stack = Images.gaussian("stack", 16, 8, 3);
		Parameters parameters = parameters();
		parameters.namePSF = Images.gaussian("delta3D", 16, 8, 0.01).getTitle();
		assertSameImage(stack, new Convolution().execute(parameters, stack), 0);
	}

	@Test
	public void groundTruthMustHaveTheImageSize() {
		ImagePlus image = Images.sharp("image", 32);
		Parameters parameters = parameters();
		parameters.useSER = true;
		parameters.nameSER = "truth";
		Images.sharp("truth", 16);
		assertNull(new Convolution().execute(parameters, image));
		// Closes the 16-wide "truth" so the next lookup by title finds the 32-wide one.
		Images.closeAll();
		image = Images.sharp("image", 32);
		parameters = parameters();
		parameters.useSER = true;
		parameters.nameSER = "truth";
		Images.sharp("truth", 32);
		assertNotNull(new Convolution().execute(parameters, image));
	}

	@Test
	public void videoSavesTheIntermediateImages() {
		Parameters parameters = parameters();
		parameters.useVideo = true;
		new Convolution().execute(parameters, Images.sharp("image", 32));
		assertTrue(new File(parameters.nameVideoFolder, "PostConv.tif").exists());
		new RichardsonLucy().execute(parameters, Images.sharp("image", 32));
		assertTrue(new File(parameters.nameVideoFolder, "Richardson-Lucy10.tif").exists());
	}
}
