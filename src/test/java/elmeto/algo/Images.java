package elmeto.algo;

import elmeto.Parameters;

import ij.ImagePlus;
import ij.macro.Interpreter;
import ij.process.FloatProcessor;

import java.io.File;

import toolbox.Signal;
import toolbox.ToolboxSignal;

/**
 * Small test images, shown in ImageJ's batch mode so that the plug-in finds them by title.
 */
public class Images {

	public static ImagePlus show(ImagePlus image) {
		Interpreter.batchMode = true;
		image.show();
		return image;
	}

	/** Bright squares on a background of 10. */
	public static ImagePlus sharp(String title, int n) {
		FloatProcessor ip = new FloatProcessor(n, n);
		ip.add(10);
		ip.setValue(200);
		ip.fill(new ij.gui.Roi(n / 4, n / 4, n / 4, n / 8));
		ip.fill(new ij.gui.Roi(n / 2, n / 2, n / 8, n / 4));
		ip.putPixelValue(n / 4, 3 * n / 4, 255);
		return show(new ImagePlus(title, ip));
	}

	/** A Gaussian centred in an n x n image (or an n x n x depth stack). */
	public static ImagePlus gaussian(String title, int n, int depth, double sigma) {
		ij.ImageStack stack = new ij.ImageStack(n, n);
		for (int z = 0; z < depth; z++) {
			FloatProcessor ip = new FloatProcessor(n, n);
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++) {
					double r2 = (x - n / 2) * (x - n / 2) + (y - n / 2) * (y - n / 2) + (z - depth / 2) * (z - depth / 2);
					ip.putPixelValue(x, y, Math.exp(-r2 / (2 * sigma * sigma)));
				}
			stack.addSlice(ip);
		}
		return show(new ImagePlus(title, stack));
	}

	/** Parameters with the PSF recentred and every folder in the given one. */
	public static Parameters parameters(String psf, File folder) {
		Parameters parameters = new Parameters();
		parameters.namePSF = psf;
		parameters.recenterPSF = true;
		String path = folder.getPath() + File.separator;
		parameters.nameSERFolder = path;
		parameters.nameVideoFolder = path;
		parameters.wisdomFileName = path + "Wisdom";
		parameters.nameBatchInputFolder = path + "in" + File.separator;
		parameters.nameBatchOutputFolder = path + "out" + File.separator;
		return parameters;
	}

	/** Closes every image that a test left open. */
	public static void closeAll() {
		int[] ids = ij.WindowManager.getIDList();
		if (ids != null)
			for (int id : ids)
				ij.WindowManager.getImage(id).close();
	}

	public static float ser(ImagePlus image, ImagePlus reference) {
		return ToolboxSignal.calculateSER(new Signal(image), new Signal(reference));
	}
}
