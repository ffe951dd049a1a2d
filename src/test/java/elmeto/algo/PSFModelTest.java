/*
 * Tests PSFModel fitting on a synthetic 32x32x16 float stack with one Gaussian bead over a
 * constant 500. After a successful fit the test finds the result windows by title through
 * WindowManager. A refusal shows as a null result with no fitting window. The shared parameters
 * turn off recentring.
 */
package elmeto.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import elmeto.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;

import java.util.Properties;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PSFModelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeImages() {
		Images.closeAll();
	}

	/** One bead at x 15, y 16, z 8 over the default background of 500. */
	private ImagePlus bead() {
		ImageStack stack = new ImageStack(32, 32);
		for (int z = 0; z < 16; z++) {
			FloatProcessor ip = new FloatProcessor(32, 32);
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 32; x++)
					ip.putPixelValue(x, y, 500 + 3000 * Math.exp(-((x - 15) * (x - 15) + (y - 16) * (y - 16)) / 4.5
							- (z - 8) * (z - 8) / 8.0));
			stack.addSlice(ip);
		}
		return Images.show(new ImagePlus("bead", stack));
	}

	private Parameters parameters() {
		Parameters parameters = Images.parameters("bead", folder.getRoot());
		parameters.recenterPSF = false;
		return parameters;
	}

	@Test
	public void fittingFindsTheBeadAndGivesAPSFCentredAtTheOrigin() {
		assertNotNull(new PSFModel().execute(parameters(), bead()));
		ImagePlus model = WindowManager.getImage("Fitted PSF Model sqrt");
		// Stack slices are numbered from 1, so slice 9 is z 8, and the fitted model's maximum must
		// sit at pixel (15, 16) there.
		assertEquals(model.getStack().getProcessor(9).getStatistics().max,
				model.getStack().getProcessor(9).getPixelValue(15, 16), 1e-3);
		ImagePlus psf = WindowManager.getImage("PSF for deconvolution");
		// The PSF for deconvolution must peak at pixel (0, 0) of its first slice.
		assertEquals(psf.getStack().getProcessor(1).getStatistics().max,
				psf.getStack().getProcessor(1).getPixelValue(0, 0), 1e-6);
	}

	@Test
	public void aRefractiveIndexNotAboveNAOrNoBeadIsRefused() {
		PSFModel model = new PSFModel();
		Properties properties = new Properties();
		properties.setProperty("PSFModelNi", "1.3");
		model.loadParameters(properties);
		// With Ni at 1.3, execute must return null and open no fitting window.
		assertNull(model.execute(parameters(), bead()));
		assertNull(WindowManager.getImage("PSF Fitting of bead"));
		JTextField beads = (JTextField) model.getJPanel().getComponent(1);
		beads.setText("0");
		// The panel's second component holds the bead count, and its verifier must reject 0.
		assertFalse(beads.getInputVerifier().verify(beads));
	}
}
