package elmeto.algo;

import elmeto.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.gui.LogSingleton;

/**
 * Base of all algorithms. run does the shared preparation of the input window, the PSF and the
 * ground truth, then hands off to process.
 */
public abstract class AbstractAlgorithm {

	// Space between parallel fields and text fields
	private final int INSET_SPACE = 5;

	/**
	 * Each algorithm implementation should provide a panel.
	 * The contents of the panel are obviously specific to the algorithm.
	 * It will be added to the GUI.
	 */
	public abstract JPanel getJPanel();

	/**
	 * Returns the special name of this algorithm.
	 */
	public abstract String getName();

	/**
	 * This is the method that performs the processing.
	 * The input must not be null as it will be overwritten with the result.
	 * @return true if successful, false otherwise.
	 */
	public abstract boolean process(Signal image, Signal kernel, Signal groundTruth, Parameters parameters);

	/**
	 * Save all algorithm-specific parameters to props (GUI --> XML file)
	 */
	public abstract void saveParameters(Properties props);

	/**
	 * Load/restore all algorithm-specific parameters from props (XML file --> GUI)
	 */
	public abstract void loadParameters(Properties props);

	/**
	 * Get all algorithm-specific parameters. (GUI --> internal loc_algoParameters)
	 */
	public abstract void getParameters();

	/**
	 * Update the complete GUI based on the values of the internal structure
	 * loc_algoParameters
	 */
	public abstract void updateGUI();

	/**
	 * Reset the internal structure loc_algoParameters and call updateGUI()
	 */
	public abstract void reset();

	/**
	 * Basic processing of the current image.
	 * @return the processed image, or null on failure.
	 */
	// This can be directly used by all algorithms.
	public ImagePlus execute(Parameters parameters) {
		// Passing null makes run take the current ImageJ image.
		return run(parameters, null);
	}

	/**
	 * This can be directly used by all algorithms.
	 * @return the processed image, or null on failure.
	 */
	public ImagePlus execute(Parameters parameters, ImagePlus inputImage) {
		return run(parameters, inputImage);
	}

	/**
	 * Returns null without processing on any of these: no image, a cancelled colour warning, a
	 * missing selection, a missing or incompatible PSF, or a missing or mismatched ground truth.
	 * Returns null after processing when process fails.
	 */
	private ImagePlus run(Parameters parameters, ImagePlus inputImage) {

		final LogSingleton log = LogSingleton.getInstance();
		// The start time is set first, so all later timed messages count from this call.
		log.setStartTime(System.currentTimeMillis());
		log.appendWithTime("\n\nStarting algorithm \"" + 
				parameters.nameActiveAlgo + "\".", 1);
		log.setProgressLength(0);

		////////////////////////////////////////////////////////////////////
		// GET THE CURRENT IMAGE

		ImagePlus input = null;
		if (inputImage == null) {
			input = WindowManager.getCurrentImage();
		} else
			input = inputImage;

		if (input == null) {
			IJ.error("No current image.");
			return null;
		}

		log.start("Loading input image: \"" + input.getTitle() + "\"", 1);

		// Any type other than 8-, 16- or 32-bit grayscale asks for confirmation, and Cancel aborts
		// with null.
		if (input.getType() != ImagePlus.GRAY32 &&
				input.getType() != ImagePlus.GRAY16 &&
				input.getType() != ImagePlus.GRAY8)
			if (!IJ.showMessageWithCancel("Warning", "Multichannel images are converted " +
					"into a single grayscale image.\n" +
					"Please split the channels first if you want to process them separately.\n" +
					" \n" +
					"Press Cancel if you want to abort the operation."))
				return null;

		// get input signal:
		// either the active selection or the full image

		int N_central = 0;
		// By default the window starts at plane N_central = 0 and spans the whole stack.
		int D_central = input.getStackSize();
		Rectangle r_central;
		if (parameters.useTest) {
			if (input.getRoi() == null) {
				IJ.error("No active selection.");
				return null;
			} else
				r_central = input.getRoi().getBounds();
		} else { // use full image window
			r_central = new Rectangle(0, 0, input.getWidth(), input.getHeight());
		}

		// add X-Y borders, and Z borders for stacks
		float percentBorder = 0;
		if (parameters.useAddBorders) {
			percentBorder = parameters.percentBorder / 2;

			// Changes r_central in place. x and y may become negative, so the window can reach
			// outside the image.
			addBorder(r_central, percentBorder);

			if (input.getStackSize() != 1) {
				// Border planes are added before and after the stack. Example: 0.05 × 20 planes
				// gives N_central = -1 and D_central = 22.
				N_central = -(int) (percentBorder * input.getStackSize());
				D_central = input.getStackSize() - 2 * N_central;
			}
		}

		// get processing window
		Signal image;
		if (input.getStackSize() != 1)  // 3D series
			image = new Signal(input, r_central, N_central, D_central);
		else
			image = new Signal(input, r_central);

		// subtract background
		if (parameters.subtractBackground) {
			float background;
			if (parameters.estimateBackground) {
				// estimate background as the minimum pixel value in window
				background = ToolboxSignal.minimum(image);
			} else { // use a constant specified by the user
				background = parameters.background;
			}
			// subtract background from window
			ToolboxSignal.addConstant(image, -background, 0);
		}

		// Windowing (multiply input image i with a tukey(r) function)

		// "useWindowing" indicates if we use a weight or not.
		if (parameters.useWindowing) {
			// Dividing by (1+2*percentBorder) keeps the taper relative to the original size.
			// Example: 0.05/1.1 of a 220 px enlarged width is 10 px, which is 5% of 200.
			float percentWindowing = parameters.percentWindowing/2;
			// either window in X-Y or each plane individually
			if (image.D == 2)
				ToolboxSignal.weightBorder(image, 
						percentWindowing/(1+2*percentBorder), 
						parameters.weightBorderFunction);
			// When image.D is 3, axes 0, 1 and 2 are tapered one at a time with the same fraction.
			if (image.D == 3) {
				ToolboxSignal.weightBorder1D(image, 0, 
						percentWindowing/(1+2*percentBorder), 
						parameters.weightBorderFunction);
				ToolboxSignal.weightBorder1D(image, 1, 
						percentWindowing/(1+2*percentBorder), 
						parameters.weightBorderFunction);
				ToolboxSignal.weightBorder1D(image, 2, 
						percentWindowing/(1+2*percentBorder), 
						parameters.weightBorderFunction);
			}
		}

		log.acknowledge(1);
		log.setProgressLength(10);

		////////////////////////////////////////////////////////////////////
		// GET THE PSF

		// is a PSF selected in the GUI and does that image exist?
		log.start("Loading PSF: \"" + parameters.namePSF + "\"", 1);
		// The PSF is looked up by window title. The default "-" fails here until a PSF is chosen.
		ImagePlus psf = WindowManager.getImage(parameters.namePSF);
		if (psf == null) {
			IJ.error("The PSF \"" + parameters.namePSF + "\" was not found.");
			return null;
		}

		// get kernel
		Signal kernel = new Signal(psf);

		log.acknowledge(1);

		// normalize:
		if (parameters.normalizePSF) {
			log.start("Normalizing PSF", 0);
			// Scales the kernel so its values sum to 1. Example: a sum of 4 multiplies every value
			// by 0.25.
			ToolboxSignal.multiplyConstant(kernel, 1/ToolboxSignal.sum(kernel));
			log.acknowledge(0);
		}

		// recenter PSF around origin (0,0,0)
		if (parameters.recenterPSF) {
			log.start("Flipping PSF quadrants", 0);
			// The shift is half of kernel.N[d] on each axis, e.g. 64 gives 32. This happens before
			// any resize, so it uses the PSF's own size.
			final int[] shift = new int[kernel.D];
			for (int d = 0; d < kernel.D; d++)
				shift[d] = kernel.N[d] / 2;
			ToolboxSignal.fftShift(kernel, shift);
			log.acknowledge(0);
		}

		// Resize the PSF, if necessary and allowed
		if (ToolboxSignal.checkCompatibility(image, kernel) == false) {
			log.start("Resizing PSF", 0);
			if (ToolboxSignal.resizePSF(image.N, kernel) == false) {
				IJ.error("PSF image \"" + parameters.namePSF + "\" and current image \"" + 
						input.getTitle() + "\" are of incompatible sizes.\n" +
						"This means that they are either of different dimension " +
						"(e.g. a 2D PSF and a 3D image) \n" +
						"or that the PSF has greater dimensions (e.g. a bigger width) " +
						"than the image.");
				return null;
			}
			log.acknowledge(0);
			log.setProgressLength(15);
		}

		////////////////////////////////////////////////////////////////////
		// GET THE SER

		Signal groundTruth = null;
		if (parameters.useSER) {
			log.start("Loading ground-truth image: \"" + parameters.nameSER + "\"", 1);

			// get the SER
			ImagePlus ser = WindowManager.getImage(parameters.nameSER);
			if (ser == null) {
				IJ.error("Ground-truth image \"" + parameters.nameSER + "\" was not found.");
				return null;
			}

			groundTruth = new Signal(ser);
			if (ser.getWidth() != input.getWidth() || 
					ser.getHeight() != input.getHeight() ||
					ser.getImageStackSize() != input.getImageStackSize()) {
				IJ.error("Ground-truth image \"" + parameters.nameSER + "\" and current image " +
						"\"" + input.getTitle() + "\" are of incompatible sizes.");
				return null;
			}

			log.acknowledge(1);
			log.setProgressLength(20);
		}

		////////////////////////////////////////////////////////////////////
		// DO THE PROCESSING

		log.appendWithTime("Processing started...", 1);
		// process writes its result into image, so the output below is read from image. A failed
		// process shows nothing and returns null.
		if (process(image, kernel, groundTruth, parameters) == false)
			return null;
		log.appendWithTime("...processing finished.", 1);

		////////////////////////////////////////////////////////////////////
		// DISPLAY RESULT

		log.start("Showing processed image", 0);
		final ImagePlus output = image.get_image(getName() + " of " + input.getTitle());
		// The display range is set from the result's own minimum and maximum, so its full range is
		// visible.
		output.setDisplayRange(ToolboxSignal.minimum(image), ToolboxSignal.maximum(image));
		// In batch mode nothing is shown. The caller saves the returned image instead.
		if (parameters.useBatch == false)
			output.show();
		log.acknowledge(0);
		log.setProgressLength(100);

		log.appendWithTime("Algorithm \"" + parameters.nameActiveAlgo + 
				"\" finished.", 1);
		return output;
	} // run()

	/**
	 * Returns the spatial signal x filtered by the spectrum hhat, or by its adjoint conj(hhat).
	 */
	protected static Signal filter(Signal x, Signal hhat, boolean adjoint, ToolboxFourier fft) {
		Signal y = (Signal) x.clone();
		fft.forwardDFT(y);
		if (adjoint)
			ToolboxSignal.multiplyConj(y, hhat);
		else
			ToolboxSignal.multiply(y, hhat);
		fft.inverseDFT(y);
		return y;
	}

	/**
	 * After iteration k of an iterative algorithm: the progress, the SER against the reference
	 * when useSER, and the estimate saved to the Video folder when useVideo.
	 */
	protected void reportIteration(Signal x, Signal reference, Parameters parameters, int k,
			int iterations) {
		LogSingleton log = LogSingleton.getInstance();
		log.setProgressLength(20 + 80 * k / iterations);
		if (reference != null && parameters.useSER)
			log.append("SER after iteration " + k + ": " + ToolboxSignal.calculateSER(x, reference)
					+ " dB.", 1);
		if (parameters.useVideo)
			ToolboxSignal.save(x, parameters.nameVideoFolder, getName() + k);
	}

	// enlarge the rectangle r by a fraction of its size on every side
	private void addBorder(Rectangle r, float percentBorder) {
		// Truncated toward zero. Example: 0.05 × 210 gives 10 px.
		int nbx = (int) (percentBorder * r.width);
		int nby = (int) (percentBorder * r.height);

		r.x -= nbx;
		r.y -= nby;
		r.width += 2 * nbx;
		r.height += 2 * nby;
	}

	/**
	 * Adds a line to a given panel consisting of
	 * ______________________________________
	 * |              | textField |         |
	 * | labelLeft    |___________| labelRight |
	 * |_____________________________________|
	 * 
	 * @param labelLeft Should be a label describing the contents of textField.
	 * 
	 * @param labelRight Should be a label describing, e.g. the physical
	 *            units of the contents of the textField. Can be null.
     * @param weighty Vertical weight of the textfield. 
	 */
	protected void addTextFieldLine(JPanel panel, int gridy,
			double weighty, JComponent labelLeft, JComponent textField,
			JComponent labelRight) {

		// Fresh constraints per line, so fill or anchor values from earlier lines do not carry
		// over.
		gbConstraints = new GridBagConstraints();
		gbConstraints.gridy = gridy;
		gbConstraints.weighty = weighty;
		gbConstraints.insets = new Insets(INSET_SPACE, INSET_SPACE, INSET_SPACE, INSET_SPACE); // around
		// every object

		gbConstraints.gridx = 0;				
		gbConstraints.weightx = 10.0;
		gbConstraints.anchor = GridBagConstraints.NORTHWEST; // text begins at top
		// Constraints are set on the shared gbLayout, so they take effect only on panels that use
		// gbLayout as their layout.
		gbLayout.setConstraints(labelLeft, gbConstraints);
		panel.add(labelLeft);

		// textField may be null, which leaves a line with labels only.
		if (textField != null) {
			gbConstraints.gridx = 1;
			gbConstraints.weightx = 50.0;
			gbConstraints.anchor = GridBagConstraints.NORTH;
			gbConstraints.fill = GridBagConstraints.HORIZONTAL; // make sure
			// the fields
			// fully utilize
			// changed size
			gbLayout.setConstraints(textField, gbConstraints);
			panel.add(textField);
		}

		if (labelRight != null) {
			gbConstraints.gridx = 2;
			gbConstraints.weightx = 10.0;
			gbConstraints.anchor = GridBagConstraints.NORTHWEST;
			gbLayout.setConstraints(labelRight, gbConstraints);
			panel.add(labelRight);
		}

	} // addTextFieldLine

	/**
	 * Adds a line to a given panel consisting of
	 * ______________________________________
	 * |           |          |           |
	 * | checkBox  |  label   | textField |
	 * |_____________________________________|
	 */
	protected void addCheckBoxLine(JPanel panel, int gridy,
			double weighty, JComponent checkBox, JComponent label,
			JComponent textField) {

		// Unlike addTextFieldLine, none of the three components may be null here.
		gbConstraints = new GridBagConstraints();
		gbConstraints.gridy = gridy;
		gbConstraints.weighty = weighty;
		gbConstraints.insets = new Insets(INSET_SPACE, INSET_SPACE, INSET_SPACE, INSET_SPACE); // around every object

		gbConstraints.gridx = 0;				
		gbConstraints.weightx = 30.0;
		gbConstraints.anchor = GridBagConstraints.NORTHWEST;
		gbLayout.setConstraints(checkBox, gbConstraints);
		panel.add(checkBox);

		gbConstraints.gridx = 1;
		gbConstraints.weightx = 30.0;
		gbConstraints.anchor = GridBagConstraints.NORTHEAST; // right aligned
		gbLayout.setConstraints(label, gbConstraints);
		panel.add(label);

		gbConstraints.gridx = 2;
		gbConstraints.weightx = 30.0;
		gbConstraints.anchor = GridBagConstraints.NORTHWEST;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL; // make sure the fields fully utilize changed size
		gbLayout.setConstraints(textField, gbConstraints);
		panel.add(textField);

	} // addCheckBoxLine


	protected GridBagLayout gbLayout = new GridBagLayout();
	protected GridBagConstraints gbConstraints = new GridBagConstraints();

	/**
	 * Additional function to add a component.
	 * 
	 * @param pn panel to which the component will be added.
	 * @param gridy, gridx grid coordinates as used by gridbaglayout,
	 * @param gridwidth How many grid cells should the object occupy horizontally?  
	 * @param gridheight How many grid cells should the object occupy vertically?
	 * @param space inset space around component
	 * @param comp Component to be added.
	 */
	protected void addComponent(JPanel pn, int gridy, int gridx,
			int gridwidth, int gridheight, int space, Component comp) {

		// gbConstraints is reused without being recreated, so every field this layout relies on is
		// set explicitly to stop values leaking in from earlier calls.
		gbConstraints.anchor = GridBagConstraints.WEST; // left aligned
		gbConstraints.gridy = gridy;
		gbConstraints.gridx = gridx;
		gbConstraints.gridwidth = gridwidth;
		gbConstraints.gridheight = gridheight;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		gbConstraints.fill = GridBagConstraints.NONE; // Component keeps its size, no expand

		gbConstraints.insets = new Insets(space, space, space, space);

		gbLayout.setConstraints(comp, gbConstraints);
		pn.add(comp);
	}

	/**
	 * Updates the lists of images available in the the ImageJ main window.
	 * Returns the number of items in the list, or 0 if no images are open.
	 **/
	public int setImageList(JComboBox cBoxImage) {

		cBoxImage.removeAllItems();
		int imageList[] = WindowManager.getIDList();
		// getIDList returns null when no images are open. The placeholder item is added, but the
		// method still returns 0.
		if (imageList == null) {
			cBoxImage.addItem("No images open");
			return 0;
		} else {
			for (int i = 0; i < imageList.length; i++) {
				ImagePlus ip = WindowManager.getImage(imageList[i]);
				cBoxImage.addItem(ip.getTitle());
			}
		}
		// With at least one image open, this equals the number of open images.
		return cBoxImage.getItemCount();

	} // setImageList

}
