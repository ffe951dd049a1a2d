/*
 * Fits a parametric 3-D PSF model to an image of beads, then shows the fitted model, the
 * acquisition and a centered PSF. The model has numerical aperture NA, aberration W040, and a
 * position and amplitude for each bead. process drives the work: crosscorr gives rough pixel
 * positions, amplitude solves each bead's scale by least squares, and newtonpos, newtonna and
 * newtonw take Newton-Raphson steps, repeated until NA settles. The PSF-family methods build
 * radial pupil integrals per slice and interpolate them onto the pixel grid, writing into shared
 * Signal fields that the caller reads straight after the call, so each call overwrites the last
 * result. Parameters live in fields shared by the panel, the properties and process; process reads
 * only the fields and overwrites NA and W040 with fitted values.
 */
package elmeto.algo;

import elmeto.Parameters;

import ij.IJ;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import toolbox.Signal;
import toolbox.ToolboxFourier;
import toolbox.ToolboxSignal;
import toolbox.gui.AbstractVerifier;
import toolbox.gui.LogSingleton;

// PSFModel class
// Parametric PSF estimation, it requires that beads are used
public class PSFModel extends AbstractAlgorithm {
	// Constants and Bessel approximation coefficients
	private int PEAK = 1;
	private double PI = Math.PI;
	/**
	 * Scales the radial sample count in every PSF method; Nrho is always at least 2 * STEPRATE =
	 * 16.
	 */
	private int STEPRATE = 8;
	/**
	 * Polynomial coefficients in (x/3)^2 that J0 and J0x2 evaluate for arguments up to 3.
	 */
	private double t[] = new double[] {1.0 , -2.2499997, 1.2656208, -0.3163866, 0.0444479, -0.0039444, 0.00021};
	/**
	 * Phase polynomial in 3/x that J0 and J0x2 add to x for arguments above 3; entry 0 is the
	 * constant part of that phase.
	 */
	private double p[] = new double[] {-0.78539816, -0.04166397, -0.00003954, 0.00262573, -0.00054125, -0.00029333, 0.00013558};
	/**
	 * Amplitude polynomial in 3/x for J0 and J0x2 above 3; it is multiplied by sqrt(1/x) and by
	 * the cosine of the phase built from p.
	 */
	private double f[] = new double[] {0.79788456, -0.00000077, -0.00552740, -0.00009512, 0.00137237, -0.00072805, 0.00014476};
	/**
	 * Counterpart of t for the J1 family: J1 multiplies this polynomial by x, J1x1 uses it as is,
	 * and J1x3 divides it by x squared.
	 */
	private double t1[] = new double[] {0.5, -0.56249985, 0.21093573, -0.03954289, 0.00443319, -0.00031761, 0.00001109};
	/**
	 * Counterpart of p for J1, J1x1 and J1x3 above 3.
	 */
	private double p1[] = new double[] {-2.35619449, 0.12499612, 0.00005650, -0.00637879, 0.00074348, 0.00079824, -0.00029166};
	/**
	 * Counterpart of f for J1, J1x1 and J1x3 above 3.
	 */
	private double f1[] = new double[] {0.79788456, 0.00000156, 0.01659667, 0.00017105, -0.00249511, 0.00113653, -0.00020033};

	// Working signals
	Signal h = null;                 // PSF
	Signal dh = null;
	Signal d2h = null;
	/**
	 * Running totals for newtonw: the amplitude-weighted sum over all beads of hw, dhdw and
	 * d2hdw2. They must start at zero because the bead loop adds into them.
	 */
	Signal h1 = null;                 // PSF
	Signal dh1 = null;
	Signal d2h1 = null;
	/**
	 * Running totals for newtonna, built from hna, dhdna and d2hdna2 the same way as the h1 group.
	 */
	Signal h2 = null;                 // PSF
	Signal dh2 = null;
	Signal d2h2 = null;
	/**
	 * Written by PSFx, PSFy and PSFz for one bead at a time; newtonpos then scales them in place
	 * by that bead's amplitude before using them.
	 */
	Signal hx = null;                 // PSF
	Signal dhdx = null;
	Signal d2hdx2 = null;
	Signal hy = null;                 // PSF
	Signal dhdy = null;
	Signal d2hdy2 = null;
	Signal hz = null;                 // PSF
	Signal dhdz = null;
	Signal d2hdz2 = null;
	/**
	 * Written by PSFna; newtonna scales these by each amplitude and adds them into the h2 group.
	 */
	Signal hna = null;                 // PSF
	Signal dhdna = null;
	Signal d2hdna2 = null;
	/**
	 * Written by PSFw; newtonw scales these by each amplitude and adds them into the h1 group.
	 */
	Signal hw = null;                 // PSF
	Signal dhdw = null;
	Signal d2hdw2 = null;
	Signal cc = null;
	Signal im = null;                // Image
	/**
	 * Scratch signal shared by almost every method; each one reallocates or overwrites it, so its
	 * contents never carry from one method to the next.
	 */
	Signal s = null;
	Signal ds = null;
	Signal d2s = null;
	Signal object = null;

	/**
	 * Receives every intermediate estimate and the progress bar length during process.
	 */
	LogSingleton log = LogSingleton.getInstance();

	// GUI variables
	private JPanel jPanel = null;
	private JLabel jLabelBeads = null;
	private JTextField jTextFieldBeads = null;
	private JLabel jLabelUnitBeads = null;
	private JLabel jLabelThres = null;
	private JTextField jTextFieldThres = null;
	private JLabel jLabelUnitThres = null;
	private JLabel jLabelNi = null;
	private JTextField jTextFieldNi = null;
	private JLabel jLabelUnitNi = null;
	private JLabel jLabelNa = null;
	private JTextField jTextFieldNa = null;
	private JLabel jLabelUnitNa = null;
	private JLabel jLabelW040 = null;
	private JTextField jTextFieldW040 = null;
	private JLabel jLabelUnitW040 = null;
	private JLabel jLabelLambda = null;
	private JTextField jTextFieldLambda = null;
	private JLabel jLabelUnitLambda = null;
	private JLabel jLabelBackground = null;
	private JTextField jTextFieldBackground = null;
	private JLabel jLabelUnitBackground = null;
	private JLabel jLabelDeltar = null;
	private JTextField jTextFieldDeltar = null;
	private JLabel jLabelUnitDeltar = null;
	private JLabel jLabelDeltaz = null;
	private JTextField jTextFieldDeltaz = null;
	private JLabel jLabelUnitDeltaz = null;

	/**
	 * Sizes the coordinate array crosscorr returns, so it bounds how many correlation clusters can
	 * be stored.
	 */
	private int beads = 1; // Number of beads
	/**
	 * Compared against the correlation after it is scaled so its maximum is 1, so it acts as a
	 * fraction of the strongest response.
	 */
	private float threshold = 0.9f; // cc threshold value
	private float ni = 1.51f; // Refractive index
	private float NA = 1.4f; // Numerical Aperture
	private float W040 = 0.0f; // Aberration in W
	/**
	 * 530 nm held in metres; every length below uses metres, and the text field shows it as
	 * 5.3E-7.
	 */
	private float lambda = 530 / 1000000000.0f; // Wavelength in m
	private float background = 500.0f; // Background offset
	private float deltar = 1.0635e-07f; // pixel width in m
	private float deltaz = 1.5625e-07f; // slice spacing in m
	/**
	 * Overwritten by process from the image sizes; the helpers read these to size their signals
	 * and loops.
	 */
	private int Nx = 64; // Number of samples in x
	private int Ny = 64; // Number of samples in y
	private int Nz = 15; // Number of samples in z
	/**
	 * Only enters the progress step size in process; it does not bound any loop.
	 */
	private int iterations = 9;
	private int normMode = PEAK;

	/**
	 * One instance serves all nine text fields; checkField picks the rule by comparing the
	 * component with each field.
	 */
	private MyVerifier verifier = new MyVerifier();

	public PSFModel() {
		// The panel uses the grid-bag layout and constraints inherited from AbstractAlgorithm;
		// rows are placed by the index passed to addTextFieldLine.
		jPanel = new JPanel();
		jPanel.setLayout(gbLayout);
		jPanel.setName("jPanelOpticPSF");
		// Control variable initialization
		jTextFieldBeads = new JTextField();
		jTextFieldThres = new JTextField();
		jTextFieldNi = new JTextField();
		jTextFieldNa = new JTextField();
		jTextFieldW040 = new JTextField();
		jTextFieldLambda = new JTextField();
		jTextFieldBackground = new JTextField();
		jTextFieldDeltar = new JTextField();
		jTextFieldDeltaz = new JTextField();
		// Label variable initialization
		jLabelBeads = new JLabel();
		jLabelThres = new JLabel();
		jLabelNi = new JLabel();
		jLabelNa = new JLabel();
		jLabelW040 = new JLabel();
		jLabelLambda = new JLabel();
		jLabelBackground = new JLabel();
		jLabelDeltar = new JLabel();
		jLabelDeltaz = new JLabel();
		// Unit label variable initialization
		jLabelUnitBeads = new JLabel();
		jLabelUnitThres = new JLabel();
		jLabelUnitNi = new JLabel();
		jLabelUnitNa = new JLabel();
		jLabelUnitW040 = new JLabel();
		jLabelUnitLambda = new JLabel();
		jLabelUnitBackground = new JLabel();
		jLabelUnitDeltar = new JLabel();
		jLabelUnitDeltaz = new JLabel();
		// initialize default values
		jTextFieldBeads.setText(beads + "");
		jTextFieldThres.setText(threshold + "");
		jTextFieldNi.setText(ni + "");
		jTextFieldNa.setText(NA + "");
		jTextFieldW040.setText(W040 + "");
		jTextFieldLambda.setText(lambda + "");
		jTextFieldBackground.setText(background + "");
		jTextFieldDeltar.setText(deltar + "");
		jTextFieldDeltaz.setText(deltaz + "");
		// Set the verifiers
		jTextFieldBeads.setInputVerifier(verifier);
		jTextFieldThres.setInputVerifier(verifier);
		jTextFieldNi.setInputVerifier(verifier);
		jTextFieldNa.setInputVerifier(verifier);
		jTextFieldW040.setInputVerifier(verifier);
		jTextFieldLambda.setInputVerifier(verifier);
		jTextFieldBackground.setInputVerifier(verifier);
		jTextFieldDeltar.setInputVerifier(verifier);
		jTextFieldDeltaz.setInputVerifier(verifier);
		// Fields and label initialization
		jLabelBeads.setText("Number of beads");
		jLabelThres.setText("Threshold value for CC");
		jLabelNi.setText("ni");
		jLabelNa.setText("NA");
		jLabelW040.setText("W040");
		jLabelLambda.setText("lambda");
		jLabelBackground.setText("background");
		jLabelDeltar.setText("deltar");
		jLabelDeltaz.setText("deltaz");
		// Unit labels initialization
		jLabelUnitBeads.setText("[ ]");
		jLabelUnitThres.setText("%");
		jLabelUnitNi.setText("[ ]");
		jLabelUnitNa.setText("[ ]");
		jLabelUnitW040.setText("m");
		jLabelUnitLambda.setText("m");
		jLabelUnitBackground.setText("[]");
		jLabelUnitDeltar.setText("m");
		jLabelUnitDeltaz.setText("m");
		// Field element configuration
		addTextFieldLine(jPanel, 1, 0.0, jLabelBeads, jTextFieldBeads, jLabelUnitBeads);
		addTextFieldLine(jPanel, 2, 0.0, jLabelThres, jTextFieldThres, jLabelUnitThres);
		addTextFieldLine(jPanel, 3, 0.0, jLabelNi, jTextFieldNi, jLabelUnitNi);
		addTextFieldLine(jPanel, 4, 0.0, jLabelNa, jTextFieldNa, jLabelUnitNa);
		addTextFieldLine(jPanel, 5, 0.0, jLabelW040, jTextFieldW040, jLabelUnitW040);
		addTextFieldLine(jPanel, 6, 0.0, jLabelLambda, jTextFieldLambda, jLabelUnitLambda);
		addTextFieldLine(jPanel, 7, 0.0, jLabelBackground, jTextFieldBackground, jLabelUnitBackground);
		addTextFieldLine(jPanel, 8, 0.0, jLabelDeltar, jTextFieldDeltar, jLabelUnitDeltar);
		addTextFieldLine(jPanel, 9, 0.0, jLabelDeltaz, jTextFieldDeltaz, jLabelUnitDeltaz);
		// add filler
		gbConstraints.weighty = 100.0;
	}

	// Method getJPanel
	@Override
	public JPanel getJPanel() {
		return jPanel;
	}

	// Method getName
	@Override
	public String getName() {
		return "PSF Fitting";
	}

	// Method process
	// process the signal
	@Override
	public boolean process(Signal g, Signal dontUse, Signal dontUse2, Parameters parameters) {
		// Tests
		if (ni <= NA) {
			// Stops before any allocation when NA is not below ni; the defaults 1.4 and 1.51 pass
			// this check.
			IJ.error("Refractive index must be strictly larger than NA.");
			return false;
		}
		// This lateral check only shows a message and process continues. With the defaults,
		// lambda/4/NA = 530/5.6, about 94.6 nm, is below deltar, about 106.4 nm, so the message
		// appears.
		if (lambda / 4 / NA < deltar) IJ.error("LATERAL sampling problem: the pixel width (deltar = " + deltar * 1e9f + " nm)\nshould be twice as small as the theoretical lateral resolution (lambda/2/NA = " + lambda / 2f / NA * 1e9f + " nm).");
		// This axial check aborts. The defaults give ni*lambda/NA^2 = 1.51*530/1.96, about 408 nm,
		// which is above deltaz = 156.25 nm, so it passes.
		if (ni * lambda / NA / NA < deltaz) {
			IJ.error("AXIAL sampling problem: the pixel height (deltaz = " + deltaz * 1e9f + " nm)\nshould be twice as small as the theoretical axial resolution (2*ni*lambda/NA^2 = " + 2f * ni * lambda / NA / NA * 1e9 + " nm).");
			return false;
		}

		// One amplitude per bead slot, indexed (coord_count - 1) / 3, so entries 0, 1, ... match
		// coordinate slots 1, 4, ...
		float[] amp = new float[beads];
		float step = 0;
		int progress = 0, coord_count = 1;
		// Signal sizes are ordered z, y, x. The image's sizes replace the Nx, Ny, Nz fields, which
		// every helper reads to allocate its own signals, so they must be set before any helper
		// runs.
		Nx = g.N[2];
		Ny = g.N[1];
		Nz = g.N[0];
		int dims[] = new int[] { Nz, Ny, Nx };

		h = new Signal(dims);
		dh = new Signal(dims);
		d2h = new Signal(dims);
		h1 = new Signal(dims);
		dh1 = new Signal(dims);
		d2h1 = new Signal(dims);
		hx = new Signal(dims);
		dhdx = new Signal(dims);
		d2hdx2 = new Signal(dims);
		hy = new Signal(dims);
		dhdy = new Signal(dims);
		d2hdy2 = new Signal(dims);
		hz = new Signal(dims);
		dhdz = new Signal(dims);
		d2hdz2 = new Signal(dims);
		hna = new Signal(dims);
		dhdna = new Signal(dims);
		d2hdna2 = new Signal(dims);
		hw = new Signal(dims);
		dhdw = new Signal(dims);
		d2hdw2 = new Signal(dims);

		cc = new Signal(dims);

		// Progress indicator variable
		step = 100 / (16f * iterations + 6f + 6f);
		// Rough bead positions from the cross-correlation
		float[] coord = crosscorr(g, background, deltar, deltaz, NA, W040, beads, threshold);
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			log.append("CC: x0= " + coord[coord_count] + "pix, y0=" + coord[coord_count + 1] + "pix, z0=" + coord[coord_count + 2] + " pix", 1);
		}

		// step = 100 / (16 * iterations + 12); with iterations = 9 it is about 0.641. So this adds
		// (int) 1.28 = 1, and the weights 1, 9 and 3 used later add 0, 5 and 1.
		progress += (int) (2f * step);
		log.setProgressLength(progress);
		// Amplitudes
		amp = amplitude(g, coord, background, deltar, deltaz, amp, NA, W040);
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			log.append("AMP: amp= " + amp[(coord_count - 1) / 3], 1);
		}
		progress += (int) (1f * step);
		log.setProgressLength(progress);
		// Newton-Raphson position estimation
		float[] coordinates = newtonpos(g, coord, background, deltar, deltaz, amp, NA, W040);
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			log.append("N-R: x0= " + coordinates[coord_count] + "pix, y0=" + coordinates[coord_count + 1] + "pix, z0=" + coordinates[coord_count + 2] + " pixel", 1);
		}
		progress += (int) (9f * step);
		log.setProgressLength(progress);

		// The loop ends once NA moves by no more than 0.003 between passes; epsilon starts at 1 to
		// force the first pass.
		float epsilon = 1;
		float NAold = NA;
		while (epsilon > 0.003) {
			// Each pass refits in a fixed order: amplitudes, then NA, then W040, then positions.
			// Each step uses the values the steps before it have just produced.
			amp = amplitude(g, coordinates, background, deltar, deltaz, amp, NA, W040);
			for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
				log.append("AMP: amp= " + amp[(coord_count - 1) / 3], 1);
			}
			progress += (int) (1f * step);
			log.setProgressLength(progress);
			// NA
			NA = newtonna(g, coordinates, background, deltar, deltaz, amp, NA, W040);
			// Only the NA change drives this loop; changes in W040 or in the positions do not. The
			// fields NA and W040 are overwritten, so a later updateGUI or saveParameters shows the
			// fitted values.
			epsilon = Math.abs(NAold - NA);
			NAold = NA;
			log.append("N-R: NA= " + NA + "epsilon =" + epsilon, 1);
			progress += (int) (3f * step);
			log.setProgressLength(progress);
			// W
			W040 = newtonw(g, coordinates, background, deltar, deltaz, amp, NA, W040);
			log.append("N-R: W= " + W040, 1);
			progress += (int) (3f * step);
			log.setProgressLength(progress);
			// positions
			coordinates = newtonpos(g, coordinates, background, deltar, deltaz, amp, NA, W040);
			for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
				log.append("N-R: x0= " + coordinates[coord_count] + "pixel, y0=" + coordinates[coord_count + 1] + "pixel, z0=" + coordinates[coord_count + 2] + " pixel", 1);
			}
			progress += (int) (9f * step);
			log.setProgressLength(progress);
		}

		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			log.append("x0= " + coordinates[coord_count] + "pix, y0=" + coordinates[coord_count + 1] + "pix, z0=" + coordinates[coord_count + 2] + " pix, amp=" + amp[(coord_count - 1) / 3] + " NA=" + NA + " W=" + W040, 1);
		}

		// s gathers amp_i times each bead's PSF. h can be scaled in place because the next PSF
		// call writes every sample of its Nz x Ny x Nx region again.
		h = new Signal(dims);
		s = new Signal(dims);
		// Sum of the fitted PSFs of all beads
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			PSF(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coordinates[coord_count] * deltar, coordinates[coord_count + 1] * deltar, coordinates[coord_count + 2] * deltaz, normMode);
			ToolboxSignal.multiplyConstant(h, amp[(coord_count - 1) / 3]);
			ToolboxSignal.add(s, h);
		}
		// Square root, then minus sqrt(background). The same transform is applied to the
		// acquisition below, so both displayed images share one scale.
		ToolboxSignal.pow(s, 0.5f);
		ToolboxSignal.addConstant(s, (float) -Math.sqrt(background), 0);
		s.get_image("Fitted PSF Model sqrt").show();
		// The fitted model in s is replaced by a copy of the acquisition.
		ToolboxSignal.copy(s, g);
		ToolboxSignal.pow(s, 0.5f);
		ToolboxSignal.addConstant(s, (float) -Math.sqrt(background), 0);
		s.get_image("Real Acquisition sqrt").show();
		// Final PSF at the grid center, using the fitted NA and W040, then shifted by -Nz/2,
		// -Ny/2, -Nx/2 samples before it is shown as the deconvolution kernel.
		PSF(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, (Nx / 2) * deltar, (Ny / 2) * deltar, (Nz / 2) * deltaz, normMode);
		int shift[] = new int[] { -Nz / 2, -Ny / 2, -Nx / 2 };
		ToolboxSignal.fftShift(h, shift);
		h.get_image("PSF for deconvolution").show();
		return true;
	}

	// Method amplitude.
	// estimates the amplitude of every cc-cluster in the picture
	private float[] amplitude(Signal g, float[] coord, float background, float deltar, float deltaz, float[] amp, float NA, float W040) {
		// Least-squares amplitude per bead with the shape held fixed: amp = sum of (g -
		// background) * h divided by sum of h^2. If g - background equals 3h exactly, the ratio is
		// 3 * sum(h^2) / sum(h^2) = 3. A zero denominator gives NaN or infinity.
		int dims[] = new int[] { Nz, Ny, Nx };
		int amp_count = 0;
		int coord_count = 1;
		float numerator, denom;

		// Replaces the shared h and s, so nothing they held from an earlier step survives.
		h = new Signal(dims);
		s = new Signal(dims);

		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			// s is rebuilt from g for each bead because the multiply below overwrites it.
			ToolboxSignal.copy(s, g);
			ToolboxSignal.addConstant(s, -background, 0);
			PSF(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
			ToolboxSignal.multiply(s, h);
			numerator = ToolboxSignal.sum(s);
			// Squaring h in place destroys the PSF; the next bead's PSF call rebuilds it.
			ToolboxSignal.multiply(h, h);
			denom = ToolboxSignal.sum(h);
			// Fills the array passed in and returns that same array.
			amp[amp_count] = numerator / denom;
			amp_count++;
		}
		return amp;
	}

	// Method newtonw.
	// Refines the spherical aberration estimation using the Newton-Raphson algorithm
	private float newtonw(Signal g, float[] coord, float background, float deltar, float deltaz, float[] amp, float NA, float W040) {
		// Newton-Raphson on W040 for E = half the sum of r^2, where r = g - background - model and
		// the model is the sum of amp_i * PSFw over beads. The step is W <- W - sum(r*dh) /
		// sum(r*d2h - dh^2). This equals -E'/E'', since E' = -sum(r*dh) and E'' = sum(dh^2) -
		// sum(r*d2h).
		int iw = 0;
		float wnew = 0;
		float epsilon = 1;
		int dims[] = new int[] { Nz, Ny, Nx };
		int coord_count = 1;
		float squaresum, squaresum2;

		// Fresh signals start at zero, which the adding in the bead loop relies on for the first
		// step.
		hw = new Signal(dims);
		dhdw = new Signal(dims);
		d2hdw2 = new Signal(dims);

		h1 = new Signal(dims);
		dh1 = new Signal(dims);
		d2h1 = new Signal(dims);

		s = new Signal(dims);

		squaresum = 0;
		squaresum2 = 0;
		// Ends when a step changes W040 by at most 3e-9, or after 25 steps. For example, W040 = 0,
		// squaresum = 4 and squaresum2 = -2e9 give W040 = 2e-9 and epsilon = 2e-9, so the loop
		// ends.
		while (epsilon > 0.000000003 & iw < 25) {
			for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {

				// PSFw rewrites hw, dhdw and d2hdw2 for this bead; they are scaled by its
				// amplitude and added to the totals.
				PSFw(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
				ToolboxSignal.multiplyConstant(hw, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdw, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdw2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.add(h1, hw);
				ToolboxSignal.add(dh1, dhdw);
				ToolboxSignal.add(d2h1, d2hdw2);
			}
			// Gradient sum: the residual g - background - h1, times dh1.
			ToolboxSignal.copy(s, g);
			ToolboxSignal.addConstant(s, -background, 0);
			ToolboxSignal.subtract(s, h1);
			ToolboxSignal.multiply(s, dh1);
			squaresum = ToolboxSignal.sum(s);
			// Curvature sum: s must be rebuilt because the gradient step consumed it. dh1 is
			// squared only after its use above, then d2h1 becomes residual * d2h1 - dh1^2, so the
			// order of these lines matters.
			ToolboxSignal.copy(s, g);
			ToolboxSignal.addConstant(s, -background, 0);
			ToolboxSignal.multiply(dh1, dh1);
			ToolboxSignal.subtract(s, h1);
			ToolboxSignal.multiply(d2h1, s);
			ToolboxSignal.subtract(d2h1, dh1);
			squaresum2 = ToolboxSignal.sum(d2h1);
			wnew = W040 - squaresum / squaresum2;
			epsilon = Math.abs(W040 - wnew);
			W040 = wnew;
			iw++;
			log.append("N-R: W040= " + W040 + "nm", 1);
			// The totals are cleared for the next step because the bead loop adds into them rather
			// than assigning.
			ToolboxSignal.multiplyConstant(h1, 0);
			ToolboxSignal.multiplyConstant(dh1, 0);
			ToolboxSignal.multiplyConstant(d2h1, 0);
		}
		return W040;
	}

	// Method newtonna.
	// Refines NA estimation using a Newton-Raphson algorithm
	private float newtonna(Signal g, float[] coord, float background, float deltar, float deltaz, float[] amp, float NA, float W040) {
		// Same Newton scheme as newtonw, with NA as the parameter, h2 as the model totals and
		// PSFna supplying the derivatives. There is no step cap: the loop ends only when a step
		// changes NA by at most 0.001.
		float nanew = 0;
		float epsilon = 1;
		int dims[] = new int[] { Nz, Ny, Nx };
		int coord_count = 1;
		float squaresum, squaresum2;

		h2 = new Signal(dims);
		dh2 = new Signal(dims);
		d2h2 = new Signal(dims);

		hna = new Signal(dims);
		dhdna = new Signal(dims);
		d2hdna2 = new Signal(dims);

		// s and the h2 totals are fresh, so the first pass adds into zeros.
		s = new Signal(dims);

		squaresum = 0;
		squaresum2 = 0;
		while (epsilon > 0.001) {
			for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {

				PSFna(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
				ToolboxSignal.multiplyConstant(hna, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdna, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdna2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.add(h2, hna);
				ToolboxSignal.add(dh2, dhdna);
				ToolboxSignal.add(d2h2, d2hdna2);
			}
			// Gradient sum: residual after the summed model, times the first NA derivative.
			ToolboxSignal.copy(s, g);
			ToolboxSignal.addConstant(s, -background, 0);
			ToolboxSignal.subtract(s, h2);
			ToolboxSignal.multiply(s, dh2);
			squaresum = ToolboxSignal.sum(s);
			// Curvature sum, in the same order as newtonw: rebuild the residual, square dh2 in
			// place, then form residual * d2h2 - dh2^2.
			ToolboxSignal.copy(s, g);
			ToolboxSignal.addConstant(s, -background, 0);
			ToolboxSignal.multiply(dh2, dh2);
			ToolboxSignal.subtract(s, h2);
			ToolboxSignal.multiply(d2h2, s);
			ToolboxSignal.subtract(d2h2, dh2);
			squaresum2 = ToolboxSignal.sum(d2h2);
			nanew = NA - squaresum / squaresum2;
			epsilon = Math.abs(NA - nanew);
			NA = nanew;
			log.append("N-R: NA= " + NA, 1);
			// The totals are cleared because the next pass adds into them again.
			ToolboxSignal.multiplyConstant(h2, 0);
			ToolboxSignal.multiplyConstant(dh2, 0);
			ToolboxSignal.multiplyConstant(d2h2, 0);
		}
		return NA;
	}

	// Method newtonpos.
	// Refines x,y,z position estimation using a Newton-Raphson algorithm
	private float[] newtonpos(Signal g, float[] coord, float background, float deltar, float deltaz, float[] amp, float NA, float W040) {
		// Refines every bead's x, then every bead's y, then every bead's z, one coordinate at a
		// time with the other two fixed. Each Newton step fits that bead's model alone, not the
		// sum over beads. Positions are stepped in metres and stored back in pixels, in the array
		// passed in.
		float xnew = 0, ynew = 0, znew = 0;
		float epsilon = 1;
		int dims[] = new int[] { Nz, Ny, Nx };
		int coord_count = 1;
		float squaresum, squaresum2;

		hx = new Signal(dims);
		dhdx = new Signal(dims);
		d2hdx2 = new Signal(dims);
		hy = new Signal(dims);
		dhdy = new Signal(dims);
		d2hdy2 = new Signal(dims);
		hz = new Signal(dims);
		dhdz = new Signal(dims);
		d2hdz2 = new Signal(dims);

		s = new Signal(dims);

		squaresum = 0;
		squaresum2 = 0;

		// x and y stop when a step moves the bead by at most 5e-10 m, about 0.005 pixel at the
		// default 106.35 nm width. z stops at 3e-9 m, about 0.019 slice at 156.25 nm.
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			epsilon = 1;

			while (epsilon > 0.0000000005) {

				// PSFx rewrites hx, dhdx and d2hdx2 for this bead at its current position, so
				// every step sees the position updated by the step before.
				PSFx(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);

				ToolboxSignal.multiplyConstant(hx, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdx, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdx2, amp[(coord_count - 1) / 3]);
				// Residual and gradient sum, as in newtonw but for this bead alone.
				ToolboxSignal.copy(s, g);

				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.subtract(s, hx);
				ToolboxSignal.multiply(s, dhdx);
				squaresum = ToolboxSignal.sum(s);
				// Curvature sum; dhdx is squared only after the gradient has used it.
				ToolboxSignal.copy(s, g);
				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.multiply(dhdx, dhdx);
				ToolboxSignal.subtract(s, hx);
				ToolboxSignal.multiply(d2hdx2, s);
				ToolboxSignal.subtract(d2hdx2, dhdx);
				squaresum2 = ToolboxSignal.sum(d2hdx2);
				// Position in metres minus the Newton step. For example, x = 32 pixels with deltar
				// = 100 nm and a step of 5e-9 m gives 3.195e-6 m, stored as 31.95 pixels.
				xnew = (coord[coord_count] * deltar - squaresum / squaresum2);
				epsilon = Math.abs(coord[coord_count] * deltar - xnew);
				coord[coord_count] = xnew / deltar;
				log.append("N-R: x0= " + coord[coord_count] + "pixel", 1);
			}
		}

		// y
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			// Same Newton loop for y, through PSFy and the y slot coord[coord_count + 1].
			epsilon = 1;
			while (epsilon > 0.0000000005) {

				PSFy(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
				ToolboxSignal.multiplyConstant(hy, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdy, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdy2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.copy(s, g);

				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.subtract(s, hy);
				ToolboxSignal.multiply(s, dhdy);
				squaresum = ToolboxSignal.sum(s);
				ToolboxSignal.copy(s, g);
				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.multiply(dhdy, dhdy);

				ToolboxSignal.subtract(s, hy);
				ToolboxSignal.multiply(d2hdy2, s);
				ToolboxSignal.subtract(d2hdy2, dhdy);
				squaresum2 = ToolboxSignal.sum(d2hdy2);
				ynew = (coord[coord_count + 1] * deltar - squaresum / squaresum2);
				epsilon = Math.abs(coord[coord_count + 1] * deltar - ynew);
				coord[coord_count + 1] = ynew / deltar;
				log.append("N-R: y0= " + coord[coord_count + 1] + "pixel", 1);
			}
		}

		// z
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			// Same loop for z, through PSFz and the z slot, converted with deltaz; this axis uses
			// the looser 3e-9 m tolerance.
			epsilon = 1;
			while (epsilon > 0.000000003) {

				PSFz(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
				ToolboxSignal.multiplyConstant(hz, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdz, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdz2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.copy(s, g);

				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.subtract(s, hz);
				ToolboxSignal.multiply(s, dhdz);
				squaresum = ToolboxSignal.sum(s);
				ToolboxSignal.copy(s, g);
				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.multiply(dhdz, dhdz);
				ToolboxSignal.subtract(s, hz);
				ToolboxSignal.multiply(d2hdz2, s);
				ToolboxSignal.subtract(d2hdz2, dhdz);
				squaresum2 = ToolboxSignal.sum(d2hdz2);
				znew = (coord[coord_count + 2] * deltaz - squaresum / squaresum2);
				epsilon = Math.abs(coord[coord_count + 2] * deltaz - znew);
				coord[coord_count + 2] = znew / deltaz;
				log.append("N-R: z0= " + coord[coord_count + 2] + "pixel", 1);
			}
		}
		// The same array that was passed in, now holding refined pixel positions.
		return coord;
	}

	// Method newtonposshift.
	// Refines x,y,z position estimation using a Newton-Raphson algorithm
	private float[] newtonposshift(Signal g, float[] coord, float background, float deltar, float deltaz, float[] amp, float NA, float W040) {
		float xnew = 0, ynew = 0, znew = 0;
		float epsilon = 1;
		int dims[] = new int[] { Nz, Ny, Nx };
		int coord_count = 1;
		float squaresum, squaresum2;

		hx = new Signal(dims);
		dhdx = new Signal(dims);
		d2hdx2 = new Signal(dims);
		hy = new Signal(dims);
		dhdy = new Signal(dims);
		d2hdy2 = new Signal(dims);
		hz = new Signal(dims);
		dhdz = new Signal(dims);
		d2hdz2 = new Signal(dims);

		s = new Signal(dims);

		squaresum = 0;
		squaresum2 = 0;

		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			epsilon = 1;

			while (epsilon > 0.0000000001) {

				PSFx(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);

				ToolboxSignal.multiplyConstant(hx, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdx, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdx2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.copy(s, g);

				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.subtract(s, hx);
				ToolboxSignal.multiply(s, dhdx);
				squaresum = ToolboxSignal.sum(s);
				ToolboxSignal.copy(s, g);
				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.multiply(dhdx, dhdx);
				ToolboxSignal.subtract(s, hx);
				ToolboxSignal.multiply(d2hdx2, s);
				ToolboxSignal.subtract(d2hdx2, dhdx);
				squaresum2 = ToolboxSignal.sum(d2hdx2);
				xnew = (coord[coord_count] * deltar - squaresum / squaresum2);
				epsilon = Math.abs(coord[coord_count] * deltar - xnew);
				coord[coord_count] = xnew / deltar;
				log.append("N-R: x0= " + coord[coord_count] + "pixel", 1);
			}
		}

		// y
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			epsilon = 1;
			while (epsilon > 0.0000000001) {

				PSFy(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
				ToolboxSignal.multiplyConstant(hy, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdy, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdy2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.copy(s, g);

				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.subtract(s, hy);
				ToolboxSignal.multiply(s, dhdy);
				squaresum = ToolboxSignal.sum(s);
				ToolboxSignal.copy(s, g);
				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.multiply(dhdy, dhdy);

				ToolboxSignal.subtract(s, hy);
				ToolboxSignal.multiply(d2hdy2, s);
				ToolboxSignal.subtract(d2hdy2, dhdy);
				squaresum2 = ToolboxSignal.sum(d2hdy2);
				ynew = (coord[coord_count + 1] * deltar - squaresum / squaresum2);
				epsilon = Math.abs(coord[coord_count + 1] * deltar - ynew);
				coord[coord_count + 1] = ynew / deltar;
				log.append("N-R: y0= " + coord[coord_count + 1] + "pixel", 1);
			}
		}

		// z
		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			epsilon = 1;
			while (epsilon > 0.000000001) {

				PSFz(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[coord_count] * deltar, coord[coord_count + 1] * deltar, coord[coord_count + 2] * deltaz, normMode);
				ToolboxSignal.multiplyConstant(hz, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(dhdz, amp[(coord_count - 1) / 3]);

				ToolboxSignal.multiplyConstant(d2hdz2, amp[(coord_count - 1) / 3]);
				ToolboxSignal.copy(s, g);

				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.subtract(s, hz);
				ToolboxSignal.multiply(s, dhdz);
				squaresum = ToolboxSignal.sum(s);
				ToolboxSignal.copy(s, g);
				ToolboxSignal.addConstant(s, -background, 0);
				ToolboxSignal.multiply(dhdz, dhdz);
				ToolboxSignal.subtract(s, hz);
				ToolboxSignal.multiply(d2hdz2, s);
				ToolboxSignal.subtract(d2hdz2, dhdz);
				squaresum2 = ToolboxSignal.sum(d2hdz2);
				znew = (coord[coord_count + 2] * deltaz - squaresum / squaresum2);
				epsilon = Math.abs(coord[coord_count + 2] * deltaz - znew);
				coord[coord_count + 2] = znew / deltaz;
				log.append("N-R: z0= " + coord[coord_count + 2] + "pixel", 1);
			}
		}
		return coord;
	}

	// Method crosscorr.
	// gives a rough estimation of the x,y,z position of the beads by calculating the crosscorrelation
	// between the PSF function and the real image
	private float[] crosscorr(Signal g, float background, float deltax, float deltaz, float NA, float W040, int beads, float threshold) {
		// Finds rough bead positions. The background-subtracted image is correlated in the Fourier
		// domain with one model PSF at the grid center, scaled so its maximum is 1, and
		// thresholded. Nonzero samples are then grouped into clusters whose pixel indices are
		// averaged. Returns [3n - 2, x1, y1, z1, ...] in pixels for n clusters.
		int nb_call = 1, coord_count = 1;
		// Model center at half of each grid size, in metres; x and y use the deltar field.
		float x0 = (Nx / 2) * deltar;
		float y0 = (Ny / 2) * deltar;
		float z0 = (Nz / 2) * deltaz;
		float sum = 1;
		float maxs;
		float[] coord = new float[] { x0, y0, z0 };
		// Room for beads clusters plus the count slot at index 0.
		float[] coordinates = new float[beads * 3 + 1];
		int dims[] = new int[] { Nz, Ny, Nx };

		h = new Signal(dims);
		s = new Signal(dims);

		ToolboxSignal.copy(s, g);
		ToolboxSignal.addConstant(s, -background, 0);
		PSF(ni, NA, lambda, W040, deltar, deltaz, Nx, Ny, Nz, coord[0], coord[1], coord[2], normMode);

		// One transform object, sized from h.N, serves both forward transforms and the inverse
		// transform.
		ToolboxFourier toolbox = new ToolboxFourier(h.N, false, null);
		toolbox.forwardFFT(h);
		toolbox.forwardFFT(s);

		ToolboxSignal.multiplyConj(s, h);
		toolbox.inverseFFT(s);

		int shift[] = new int[] { -Nz / 2, -Ny / 2, -Nx / 2 };
		ToolboxSignal.fftShift(s, shift);
		// Scaling by the maximum puts threshold on a 0-to-1 scale; the clustering below treats
		// each sample still nonzero as a candidate.
		maxs = ToolboxSignal.maximum(s);
		ToolboxSignal.multiplyConstant(s, 1 / maxs);
		ToolboxSignal.threshold(s, 0, threshold);
		s.get_image("cc").show();

		// Collect one cluster of nonzero cross-correlation values per pass and average its position
		while (sum != 0) {
			// One cluster is built per pass. The first nonzero sample in z, y, x scan order seeds
			// it; each later nonzero sample within 10 pixels in x-y of the running mean (squared
			// distance below 100) is added and zeroed. z plays no part in the distance test.
			for (int nzy = 0; nzy < Nz; nzy++) {
				int offsetZ = s.extN[1] * s.extN[2] * nzy;
				for (int ny = 0; ny < Ny; ny++) {
					int offsetZY = offsetZ + ny * s.extN[2];
					for (int nx = 0; nx < Nx; nx++) {
						if (s.array[offsetZY + nx] != 0) {
							// nb_call == 1 means no seed yet; afterwards nb_call - 1 is the
							// divisor for the running mean. The seed passes the distance test at
							// once, so it is added and zeroed too.
							if (nb_call == 1) {
								coordinates[coord_count] = nx;
								coordinates[coord_count + 1] = ny;
								coordinates[coord_count + 2] = nzy;
								nb_call++;
							}
							if (Math.pow(coordinates[coord_count] / (nb_call - 1) - nx, 2) + Math.pow(coordinates[coord_count + 1] / (nb_call - 1) - ny, 2) < 100 && nb_call != 1) {
								coordinates[coord_count] = coordinates[coord_count] + nx;
								coordinates[coord_count + 1] = coordinates[coord_count + 1] + ny;
								coordinates[coord_count + 2] = coordinates[coord_count + 2] + nzy;
								nb_call++;
								s.array[offsetZY + nx] = 0;
							}
						}
					}
				}
			}
			// Mean position of the cluster: the summed indices divided by the number of additions,
			// nb_call - 1.
			coordinates[coord_count] = coordinates[coord_count] / (nb_call - 1);
			coordinates[coord_count + 1] = coordinates[coord_count + 1] / (nb_call - 1);
			coordinates[coord_count + 2] = coordinates[coord_count + 2] / (nb_call - 1);
			coordinates[coord_count + 2] = coordinates[coord_count + 2] - 1;
			coord_count += 3;
			nb_call = 1;
			sum = ToolboxSignal.sum(s);
		}
		// coord_count grows by 3 per cluster from 1, so n clusters store 3n - 2. Two clusters give
		// 7 - 3 = 4, and the loops in process visit slots 1 and 4.
		coordinates[0] = coord_count - 3;
		return coordinates;
	}

	// Method shift.
	// Clears the object signal for every bead
	private void shift(float[] coord, float[] amp, int Nx, int Ny, int Nz) {
		int dims[] = new int[] { Nz, Ny, Nx };
		int coord_count = 1;

		object = new Signal(dims);

		for (coord_count = 1; coord_count <= coord[0]; coord_count += 3) {
			for (int nzy = 0; nzy < Nz; nzy++) {
				int offsetZ = object.extN[1] * object.extN[2] * nzy;
				for (int ny = 0; ny < Ny; ny++) {
					int offsetZY = offsetZ + ny * object.extN[2];
					for (int nx = 0; nx < Nx; nx++) {
						object.array[offsetZY + nx] = 0;
					}
				}
			}
		}
	}

	// Method PSF.
	// Calculates the PSF and stores it in the h signal
	private void PSF(double ni, double NA, double lambda, double W040, double deltar, double deltaz, int Nx, int Ny, int Nz, double x0, double y0, double z0, int normMode) {
		// Fills h with a radially symmetric model of a point at (x0, y0, z0) in metres. For each
		// slice and each radial step nr * deltar, it evaluates a pupil integral over rho in [0, 1]
		// with J0 and a phase from defocus and W040. It stores the squared magnitude, then
		// interpolates that table at each pixel's distance from (x0, y0).
		double k = 2 * PI / lambda;
		double constJ;
		double constDefocus;
		double constSA = k * W040;
		double rho, rho2, constCos;
		double sumR, sumI, bessel, angle;
		int Nr, Nrho, nr, nrho;
		double dx, dy, deltarho;
		double[] integral0;

		// Nr covers the farthest corner from the bead plus two, so interp's index xfloor + 1 stays
		// in range. For example, a 64x64 grid with the bead at pixel (32, 32) gives dx = dy = 32
		// deltar, so 2 + (int) 45.25 = 47.
		dx = maxi(Math.abs(x0), Math.abs((Nx - 1) * deltar - x0));
		dy = maxi(Math.abs(y0), Math.abs((Ny - 1) * deltar - y0));
		Nr = 2 + (int) (Math.sqrt(dx * dx + dy * dy) / deltar);
		integral0 = new double[Nr];

		for (int nzy = 0; nzy < Nz; nzy++) {
			// Defocus phase k * NA^2 * (z - z0) / (2 * ni). With the defaults, one slice of 156.25
			// nm from the bead gives about 1.20 rad.
			constDefocus = k * NA * NA * (nzy * deltaz - z0) / 2 / ni;

			for (nr = 0; nr < Nr; nr++) {
				// Argument scale of J0 at this radius. With the defaults, nr = 10 gives about
				// 17.6.
				constJ = k * NA * nr * deltar;
				// This rho only sizes the sampling: constCos takes the larger of two phase
				// magnitudes. With W040 = 0, rho is 0 and constCos is |constDefocus|.
				if (constSA != 0.0) rho = Math.sqrt(Math.abs(constDefocus / constSA / 2));
				else rho = 0.0;
				rho2 = rho * rho;
				constCos = maxi(Math.abs(constDefocus + constSA), Math.abs(constDefocus * rho2 + constSA * rho2 * rho2));
				// Nrho is even and at least 16. On the bead's own slice with nr = 10, constJ is
				// about 17.6, so the Bessel term gives 16 * (1 + 5) = 96 samples.
				Nrho = (int) maxi(2 * (1 + (int) (constCos * 0.12)) * STEPRATE, 2 * (1 + (int) (constJ / 3)) * STEPRATE);
				deltarho = 1.0 / Nrho;

				sumR = 0.0;
				sumI = 0.0;
				// Composite Simpson weights on rho = j * deltarho: interior even j get 2, odd j
				// get 4 and rho = 1 gets 1. The rho = 0 end is left out because the integrand has
				// a factor rho and is zero there.
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					// At rho = 1 the W040 term rho^2 - rho^4 vanishes, which is why the endpoint
					// below uses constDefocus alone.
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 2 * Math.cos(angle) * bessel;
					sumI += 2 * Math.sin(angle) * bessel;
				}

				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 4 * Math.cos(angle) * bessel;
					sumI += 4 * Math.sin(angle) * bessel;
				}

				bessel = J0(constJ);
				angle = constDefocus;
				sumR += Math.cos(angle) * bessel;
				sumI += Math.sin(angle) * bessel;

				// Intensity is the squared magnitude of sumR + i * sumI, scaled by deltarho^2.
				integral0[nr] = deltarho * deltarho * (sumR * sumR + sumI * sumI);
			}

			int offsetZ = h.extN[1] * h.extN[2] * nzy;
			for (int ny = 0; ny < Ny; ny++) {
				int offsetZY = offsetZ + ny * h.extN[2];
				dy = ny * deltar - y0;
				for (int nx = 0; nx < Nx; nx++) {
					dx = nx * deltar - x0;
					// The pixel's distance in units of deltar indexes the radial table; every
					// model method divides by the same fixed 2.25.
					h.array[offsetZY + nx] = (float) interp(integral0, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
				}
			}
		}
		integral0 = null;
	}

	// Method PSFz.
	// Stores the PSF and its derivative and second derivative to the z-parameter in the corresponding Signal variables
	private void PSFz(double ni, double NA, double lambda, double W040, double deltar, double deltaz, int Nx, int Ny, int Nz, double x0, double y0, double z0, int normMode) {
		// Same radial model as PSF, written to hz, plus its first and second derivatives with
		// respect to z0. z0 enters only through constDefocus, so the phase derivative is constM *
		// rho^2. Multiplying the complex sum by i * constM * rho^2 gives the field's first
		// derivative, and by -constM^2 * rho^4 the second.
		double k = 2 * PI / lambda;
		double constJ;
		double constDefocus;
		double constSA = k * W040;
		double rho, rho2, constCos;
		double sumR, sumI, sumR1, sumI1, sumR1mem, sumR2, sumI2;
		double bessel, angle;
		int Nr, Nrho, nr, nrho;
		double dx, dy, deltarho;
		double[] integral0, integral1, integral2;
		double constM, constM2;

		dx = maxi(Math.abs(x0), Math.abs((Nx - 1) * deltar - x0));
		dy = maxi(Math.abs(y0), Math.abs((Ny - 1) * deltar - y0));
		Nr = 2 + (int) (Math.sqrt(dx * dx + dy * dy) / deltar);
		integral0 = new double[Nr];
		integral1 = new double[Nr];
		integral2 = new double[Nr];
		for (int nzy = 0; nzy < Nz; nzy++) {
			constDefocus = k * NA * NA * (nzy * deltaz - z0) / 2 / ni;
			// constM2 equals -constM^2 = -k^2 * NA^4 / (4 * ni^2).
			constM = -k * NA * NA / ni / 2;
			constM2 = -k * k * NA * NA * NA * NA / ni / ni / 4;
			for (nr = 0; nr < Nr; nr++) {
				constJ = k * NA * nr * deltar;
				if (constSA != 0.0) rho = Math.sqrt(Math.abs(constDefocus / constSA / 2));
				else rho = 0.0;
				rho2 = rho * rho;
				constCos = maxi(Math.abs(constDefocus + constSA), Math.abs(constDefocus * rho2 + constSA * rho2 * rho2));
				Nrho = (int) maxi(2 * (1 + (int) (constCos * 0.12)) * STEPRATE, 2 * (1 + (int) (constJ / 3)) * STEPRATE);
				deltarho = 1.0 / Nrho;

				sumR = 0.0;
				sumI = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 2 * Math.cos(angle) * bessel;
					sumI += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 4 * Math.cos(angle) * bessel;
					sumI += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR += Math.cos(angle) * bessel;
				sumI += Math.sin(angle) * bessel;

				// The extra rho^2 in this integrand is the factor the phase derivative brings in.
				sumR1 = 0.0;
				sumI1 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * rho2 * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 2 * Math.cos(angle) * bessel;
					sumI1 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * rho2 * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 4 * Math.cos(angle) * bessel;
					sumI1 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR1 += Math.cos(angle) * bessel;
				sumI1 += Math.sin(angle) * bessel;

				// Multiplying by i * constM turns the real part into -imag * constM and the
				// imaginary part into real * constM. sumR1mem keeps the real part because sumR1 is
				// overwritten first.
				sumR1mem = sumR1;
				sumR1 = -sumI1 * constM;
				sumI1 = sumR1mem * constM;

				sumR2 = 0.0;
				sumI2 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR2 += 2 * Math.cos(angle) * bessel;
					sumI2 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * rho2 * rho2 * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR2 += 4 * Math.cos(angle) * bessel;
					sumI2 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR2 += Math.cos(angle) * bessel;
				sumI2 += Math.sin(angle) * bessel;
				sumR2 *= constM2;
				sumI2 *= constM2;

				// With I = R^2 + Im^2: I' = 2(R*R' + Im*Im') and I'' = 2(R*R'' + Im*Im'' + R'^2 +
				// Im'^2), which is what integral1 and integral2 hold.
				integral0[nr] = deltarho * deltarho * (sumR * sumR + sumI * sumI);
				integral1[nr] = 2 * deltarho * deltarho * (sumR1 * sumR + sumI1 * sumI);
				integral2[nr] = 2 * deltarho * deltarho * (sumR2 * sumR + sumI2 * sumI + sumR1 * sumR1 + sumI1 * sumI1);
			}

			int offsetZ = hz.extN[1] * hz.extN[2] * nzy;
			for (int ny = 0; ny < Ny; ny++) {
				int offsetZY = offsetZ + ny * hz.extN[2];
				dy = ny * deltar - y0;
				for (int nx = 0; nx < Nx; nx++) {
					dx = nx * deltar - x0;
					hz.array[offsetZY + nx] = (float) interp(integral0, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					dhdz.array[offsetZY + nx] = (float) interp(integral1, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					d2hdz2.array[offsetZY + nx] = (float) interp(integral2, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					// A NaN second-derivative sample is stored as 0, so that sample cannot turn
					// the sum in newtonpos into NaN.
					if (Double.isNaN(d2hdz2.array[offsetZY + nx])) d2hdz2.array[offsetZY + nx] = 0;
				}
			}
		}
		integral0 = null;
		integral1 = null;
		integral2 = null;
	}

	// Method PSFx.
	// Stores the PSF and its derivative and second derivative to the x-parameter in the corresponding Signal variables
	private void PSFx(double ni, double NA, double lambda, double W040, double deltar, double deltaz, int Nx, int Ny, int Nz, double x0, double y0, double z0, int normMode) {
		// Like PSFz but for x0. The model depends on x0 only through the pixel distance r. So
		// dh/dx0 is written as dx times a radial table, and d2h/dx0^2 as one radial table plus
		// dx^2 times another. integral1, integral21 and integral22 are those tables, built once
		// per slice and interpolated at every pixel.
		double k = 2 * PI / lambda;
		double constJ;
		double constDefocus;
		double constSA = k * W040;
		double rho, rho2, constCos;
		double sumR, sumI, sumR1, sumI1;
		double sumR2, sumI2;
		double sumR3, sumI3;
		double sumR4, sumI4;
		double bessel, angle;
		int Nr, Nrho, nr, nrho;
		double dx, dy, deltarho;
		double[] integral0, integral1, integral21, integral22;
		double constM, constM3;

		dx = maxi(Math.abs(x0), Math.abs((Nx - 1) * deltar - x0));
		dy = maxi(Math.abs(y0), Math.abs((Ny - 1) * deltar - y0));
		Nr = 2 + (int) (Math.sqrt(dx * dx + dy * dy) / deltar);
		integral0 = new double[Nr];
		integral1 = new double[Nr];
		integral21 = new double[Nr];
		integral22 = new double[Nr];
		for (int nzy = 0; nzy < Nz; nzy++) {
			constDefocus = k * NA * NA * (nzy * deltaz - z0) / 2 / ni;
			// constM is -k^2 * NA^2, the factor that d/dr of J0(constJ * rho), divided by r,
			// brings in front of rho^2 * J1x1.
			constM = -k * k * NA * NA;
			constM3 = -k * k * k * k * NA * NA * NA * NA;
			for (nr = 0; nr < Nr; nr++) {
				constJ = k * NA * nr * deltar;
				if (constSA != 0.0) rho = Math.sqrt(Math.abs(constDefocus / constSA / 2));
				else rho = 0.0;
				rho2 = rho * rho;
				constCos = maxi(Math.abs(constDefocus + constSA), Math.abs(constDefocus * rho2 + constSA * rho2 * rho2));
				Nrho = (int) maxi(2 * (1 + (int) (constCos * 0.12)) * STEPRATE, 2 * (1 + (int) (constJ / 3)) * STEPRATE);
				deltarho = 1.0 / Nrho;

				sumR = 0.0;
				sumI = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 2 * Math.cos(angle) * bessel;
					sumI += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 4 * Math.cos(angle) * bessel;
					sumI += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR += Math.cos(angle) * bessel;
				sumI += Math.sin(angle) * bessel;

				// The rho^3 * J1x1 integrand carries that chain-rule factor. J1x1 tends to t1[0] =
				// 0.5 at zero, so the nr = 0 row stays finite here.
				sumR1 = 0.0;
				sumI1 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho * J1x1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 2 * Math.cos(angle) * bessel;
					sumI1 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho * J1x1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 4 * Math.cos(angle) * bessel;
					sumI1 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J1x1(constJ);
				angle = constDefocus;
				sumR1 += Math.cos(angle) * bessel;
				sumI1 += Math.sin(angle) * bessel;

				sumR1 *= constM;
				sumI1 *= constM;

				// sumR2 = -sumR1 makes integral21 = -integral1. Differentiating dx * F(r) by x0,
				// with dx = x - x0, gives -F(r) plus a term in dx^2.
				sumR2 = -sumR1;
				sumI2 = -sumI1;

				// J0x2 and J1x3 divide by their argument, so at nr = 0, where constJ is 0, they
				// return infinite values. The NaN check in the pixel loop stores such
				// second-derivative samples as 0.
				sumR3 = 0.0;
				sumI3 = 0.0;
				sumR4 = 0.0;
				sumI4 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0x2(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR3 += 2 * Math.cos(angle) * bessel;
					sumI3 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0x2(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR3 += 4 * Math.cos(angle) * bessel;
					sumI3 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0x2(constJ);
				angle = constDefocus;
				sumR3 += Math.cos(angle) * bessel;
				sumI3 += Math.sin(angle) * bessel;

				sumR3 *= constM3;
				sumI3 *= constM3;

				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J1x3(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR4 += 2 * Math.cos(angle) * bessel;
					sumI4 += 2 * Math.sin(angle) * bessel;
				}

				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J1x3(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR4 += 4 * Math.cos(angle) * bessel;
					sumI4 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J1x3(constJ);
				angle = constDefocus;
				sumR4 += Math.cos(angle) * bessel;
				sumI4 += Math.sin(angle) * bessel;

				sumR4 = -2 * sumR4 * constM3;
				sumI4 = -2 * sumI4 * constM3;

				integral0[nr] = deltarho * deltarho * (sumR * sumR + sumI * sumI);
				integral1[nr] = -2 * deltarho * deltarho * (sumR1 * sumR + sumI1 * sumI);
				integral21[nr] = -2 * deltarho * deltarho * (sumR2 * sumR + sumI2 * sumI);
				// The dx^2 table combines both second-order Bessel sums with the squared
				// first-derivative term, as in the intensity rule used by PSFz.
				integral22[nr] = -2 * deltarho * deltarho * ((sumR3 + sumR4) * sumR + (sumI3 + sumI4) * sumI + sumR1 * sumR1 + sumI1 * sumI1);
			}

			int offsetZ = hx.extN[1] * hx.extN[2] * nzy;
			for (int ny = 0; ny < Ny; ny++) {
				int offsetZY = offsetZ + ny * hx.extN[2];
				dy = ny * deltar - y0;
				for (int nx = 0; nx < Nx; nx++) {
					dx = nx * deltar - x0;

					hx.array[offsetZY + nx] = (float) interp(integral0, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					// The radial table is multiplied by this pixel's signed offset dx, so the
					// derivative changes sign across the bead.
					dhdx.array[offsetZY + nx] = (float) dx * (float) interp(integral1, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					d2hdx2.array[offsetZY + nx] = ((float) interp(integral21, Math.sqrt(dx * dx + dy * dy) / deltar) + (float) dx * (float) dx * (float) interp(integral22, Math.sqrt(dx * dx + dy * dy) / deltar)) / 2.25f;
					if (Double.isNaN(d2hdx2.array[offsetZY + nx])) d2hdx2.array[offsetZY + nx] = 0;
				}
			}
		}
		integral0 = null;
		integral1 = null;
		integral21 = null;
		integral22 = null;
	}

	// Method PSFy.
	// Stores the PSF and its derivative and second derivative to the y-parameter in the corresponding Signal variables
	private void PSFy(double ni, double NA, double lambda, double W040, double deltar, double deltaz, int Nx, int Ny, int Nz, double x0, double y0, double z0, int normMode) {
		// Builds the same radial tables as PSFx because r is symmetric in x and y; only the pixel
		// loop differs, using dy in place of dx.
		double k = 2 * PI / lambda;
		double constJ;
		double constDefocus;
		double constSA = k * W040;
		double rho, rho2, constCos;
		double sumR, sumI, sumR1, sumI1;
		double sumR2, sumI2;
		double sumR3, sumI3;
		double sumR4, sumI4;
		double bessel, angle;
		int Nr, Nrho, nr, nrho;
		double dx, dy, deltarho;
		double[] integral0, integral1, integral21, integral22;
		double constM, constM3;

		dx = maxi(Math.abs(x0), Math.abs((Nx - 1) * deltar - x0));
		dy = maxi(Math.abs(y0), Math.abs((Ny - 1) * deltar - y0));
		Nr = 2 + (int) (Math.sqrt(dx * dx + dy * dy) / deltar);
		integral0 = new double[Nr];
		integral1 = new double[Nr];
		integral21 = new double[Nr];
		integral22 = new double[Nr];
		for (int nzy = 0; nzy < Nz; nzy++) {
			constDefocus = k * NA * NA * (nzy * deltaz - z0) / 2 / ni;
			constM = -k * k * NA * NA;
			constM3 = -k * k * k * k * NA * NA * NA * NA;
			for (nr = 0; nr < Nr; nr++) {
				constJ = k * NA * nr * deltar;
				if (constSA != 0.0) rho = Math.sqrt(Math.abs(constDefocus / constSA / 2));
				else rho = 0.0;
				rho2 = rho * rho;
				constCos = maxi(Math.abs(constDefocus + constSA), Math.abs(constDefocus * rho2 + constSA * rho2 * rho2));
				Nrho = (int) maxi(2 * (1 + (int) (constCos * 0.12)) * STEPRATE, 2 * (1 + (int) (constJ / 3)) * STEPRATE);
				deltarho = 1.0 / Nrho;

				sumR = 0.0;
				sumI = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 2 * Math.cos(angle) * bessel;
					sumI += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 4 * Math.cos(angle) * bessel;
					sumI += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR += Math.cos(angle) * bessel;
				sumI += Math.sin(angle) * bessel;

				sumR1 = 0.0;
				sumI1 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho * J1x1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 2 * Math.cos(angle) * bessel;
					sumI1 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho * J1x1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 4 * Math.cos(angle) * bessel;
					sumI1 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J1x1(constJ);
				angle = constDefocus;
				sumR1 += Math.cos(angle) * bessel;
				sumI1 += Math.sin(angle) * bessel;

				sumR1 *= constM;
				sumI1 *= constM;

				sumR2 = -sumR1;
				sumI2 = -sumI1;

				sumR3 = 0.0;
				sumI3 = 0.0;
				sumR4 = 0.0;
				sumI4 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0x2(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR3 += 2 * Math.cos(angle) * bessel;
					sumI3 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0x2(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR3 += 4 * Math.cos(angle) * bessel;
					sumI3 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0x2(constJ);
				angle = constDefocus;
				sumR3 += Math.cos(angle) * bessel;
				sumI3 += Math.sin(angle) * bessel;

				sumR3 *= constM3;
				sumI3 *= constM3;

				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J1x3(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR4 += 2 * Math.cos(angle) * bessel;
					sumI4 += 2 * Math.sin(angle) * bessel;
				}

				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J1x3(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR4 += 4 * Math.cos(angle) * bessel;
					sumI4 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J1x3(constJ);
				angle = constDefocus;
				sumR4 += Math.cos(angle) * bessel;
				sumI4 += Math.sin(angle) * bessel;

				sumR4 = -2 * sumR4 * constM3;
				sumI4 = -2 * sumI4 * constM3;

				integral0[nr] = deltarho * deltarho * (sumR * sumR + sumI * sumI);
				integral1[nr] = -2 * deltarho * deltarho * (sumR1 * sumR + sumI1 * sumI);
				integral21[nr] = -2 * deltarho * deltarho * (sumR2 * sumR + sumI2 * sumI);
				integral22[nr] = -2 * deltarho * deltarho * ((sumR3 + sumR4) * sumR + (sumI3 + sumI4) * sumI + sumR1 * sumR1 + sumI1 * sumI1);
			}
			int offsetZ = hy.extN[1] * hy.extN[2] * nzy;
			for (int ny = 0; ny < Ny; ny++) {
				int offsetZY = offsetZ + ny * hy.extN[2];
				dy = ny * deltar - y0;
				for (int nx = 0; nx < Nx; nx++) {
					dx = nx * deltar - x0;
					hy.array[offsetZY + nx] = (float) interp(integral0, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					// Signed offset dy times the first radial table; the second derivative adds
					// dy^2 times integral22.
					dhdy.array[offsetZY + nx] = (float) dy * (float) interp(integral1, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					d2hdy2.array[offsetZY + nx] = ((float) interp(integral21, Math.sqrt(dx * dx + dy * dy) / deltar) + (float) dy * (float) dy * (float) interp(integral22, Math.sqrt(dx * dx + dy * dy) / deltar)) / 2.25f;
					if (Double.isNaN(d2hdy2.array[offsetZY + nx])) d2hdy2.array[offsetZY + nx] = 0;
				}
			}
		}
		integral0 = null;
		integral1 = null;
		integral21 = null;
		integral22 = null;
	}

	// Method PSFna.
	// Stores the PSF and its derivative and second derivative to the NA-parameter in the corresponding Signal variables
	private void PSFna(double ni, double NA, double lambda, double W040, double deltar, double deltaz, int Nx, int Ny, int Nz, double x0, double y0, double z0, int normMode) {
		// Model and its NA derivatives, written to hna, dhdna and d2hdna2. NA enters both the
		// defocus phase, which scales with NA^2, and the J0 argument k * NA * r * rho. So the
		// first derivative of the field has a phase term and a Bessel term, and the second
		// derivative has four terms, one per constant below.
		double k = 2 * PI / lambda;
		double constJ;
		double constDefocus;
		double constSA = k * W040;
		double rho, rho2, constCos;
		double sumR, sumI, sumR1, sumI1;
		double sumR2, sumI2;
		double sumR3, sumI3;
		double sumR4, sumI4;
		double sumR5, sumI5;
		double sumR6, sumI6;
		double bessel, angle;
		int Nr, Nrho, nr, nrho;
		double dx, dy, deltarho;
		double[] integral0, integral1, integral2;
		double constM1, constM2, constM3R, constM3I, constM4R, constM5I;
		double constM6R, constM6I;
		double sumR1mem, sumI1mem;
		double sumR2mem, sumI2mem;
		double sumR5mem;

		dx = maxi(Math.abs(x0), Math.abs((Nx - 1) * deltar - x0));
		dy = maxi(Math.abs(y0), Math.abs((Ny - 1) * deltar - y0));
		Nr = 2 + (int) (Math.sqrt(dx * dx + dy * dy) / deltar);
		integral0 = new double[Nr];
		integral1 = new double[Nr];
		integral2 = new double[Nr];
		for (int nzy = 0; nzy < Nz; nzy++) {
			constDefocus = k * NA * NA * (nzy * deltaz - z0) / 2 / ni;
			for (nr = 0; nr < Nr; nr++) {
				constJ = k * NA * nr * deltar;
				// d(constDefocus)/dNA per rho^2: k * NA * (z - z0) / ni.
				constM1 = k * NA * (nzy * deltaz - z0) / ni;
				// d/dNA of J0(k * NA * r * rho) is -k * r * rho * J1, so this is -k * r.
				constM2 = -k * nr * deltar;
				constM3R = -k * k * nr * nr * deltar * deltar;
				// Second NA-derivative of the defocus phase per rho^2, applied as an imaginary
				// factor.
				constM3I = k * (nzy * deltaz - z0) / ni;
				// (i * constM1 * rho^2)^2 = -constM1^2 * rho^4.
				constM4R = -k * k * NA * NA * (nzy * deltaz - z0) * (nzy * deltaz - z0) / ni / ni;
				// Cross term 2 * (i * constM1 * rho^2) * (-k * r * rho * J1), so constM5I = -2 * k
				// * r * constM1.
				constM5I = -2 * k * k * NA * nr * deltar * (nzy * deltaz - z0) / ni;
				// From J0'' = -J0 + J1(x)/x: the J1 part gives k * r * rho * J1 / NA, hence k * r
				// / NA.
				constM6R = k * nr * deltar / NA;
				constM6I = 0;

				if (constSA != 0.0) rho = Math.sqrt(Math.abs(constDefocus / constSA / 2));
				else rho = 0.0;
				rho2 = rho * rho;
				constCos = maxi(Math.abs(constDefocus + constSA), Math.abs(constDefocus * rho2 + constSA * rho2 * rho2));
				Nrho = (int) maxi(2 * (1 + (int) (constCos * 0.12)) * STEPRATE, 2 * (1 + (int) (constJ / 3)) * STEPRATE);
				deltarho = 1.0 / Nrho;

				sumR = 0.0;
				sumI = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 2 * Math.cos(angle) * bessel;
					sumI += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 4 * Math.cos(angle) * bessel;
					sumI += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR += Math.cos(angle) * bessel;
				sumI += Math.sin(angle) * bessel;

				sumR1 = 0.0;
				sumI1 = 0.0;
				sumR3 = 0.0;
				sumI3 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * rho2 * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 2 * Math.cos(angle) * bessel;
					sumI1 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * rho2 * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 4 * Math.cos(angle) * bessel;
					sumI1 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR1 += Math.cos(angle) * bessel;
				sumI1 += Math.sin(angle) * bessel;

				sumR1mem = sumR1;
				sumI1mem = sumI1;
				sumR1 = -sumI1 * constM1;
				sumI1 = sumR1mem * constM1;

				// (constM3R + i * constM3I) times the rho^3 * J0 sum: the real part is the -k^2 *
				// r^2 * rho^2 * J0 piece of J0'', and the imaginary part is the phase's second
				// derivative.
				sumR3 = constM3R * sumR1mem - constM3I * sumI1mem;
				sumI3 = constM3I * sumR1mem + constM3R * sumI1mem;

				sumR2 = 0.0;
				sumI2 = 0.0;
				sumR6 = 0.0;
				sumI6 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					// rho^2 * J1 is the derivative's rho times the rho of the measure.
					bessel = rho2 * J1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR2 += 2 * Math.cos(angle) * bessel;
					sumI2 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * J1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR2 += 4 * Math.cos(angle) * bessel;
					sumI2 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J1(constJ);
				angle = constDefocus;
				sumR2 += Math.cos(angle) * bessel;
				sumI2 += Math.sin(angle) * bessel;
				sumR2mem = sumR2;
				sumI2mem = sumI2;
				sumR2 *= constM2;
				sumI2 *= constM2;

				// constM6I is 0, so this is the real scaling constM6R times the same J1 sum.
				sumR6 = constM6R * sumR2mem - constM6I * sumI2mem;
				sumI6 = constM6R * sumI2mem + constM6I * sumR2mem;

				sumR4 = 0.0;
				sumI4 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR4 += 2 * Math.cos(angle) * bessel;
					sumI4 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR4 += 4 * Math.cos(angle) * bessel;
					sumI4 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR4 += Math.cos(angle) * bessel;
				sumI4 += Math.sin(angle) * bessel;
				sumR4 *= constM4R;
				sumI4 *= constM4R;

				sumR5 = 0.0;
				sumI5 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * J1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR5 += 2 * Math.cos(angle) * bessel;
					sumI5 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho2 * rho2 * J1(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR5 += 4 * Math.cos(angle) * bessel;
					sumI5 += 4 * Math.sin(angle) * bessel;
				}
				bessel = J1(constJ);
				angle = constDefocus;
				sumR5 += Math.cos(angle) * bessel;
				sumI5 += Math.sin(angle) * bessel;

				sumR5mem = sumR5;
				sumR5 = -sumI5 * constM5I;
				sumI5 = sumR5mem * constM5I;

				// The field's first derivative is sum1 + sum2 and its second is sums 3 to 6; the
				// intensity formulas match PSFz.
				integral0[nr] = deltarho * deltarho * (sumR * sumR + sumI * sumI);
				integral1[nr] = 2 * deltarho * deltarho * ((sumR1 + sumR2) * sumR + (sumI1 + sumI2) * sumI);
				integral2[nr] = 2 * deltarho * deltarho * ((sumR3 + sumR4 + sumR5 + sumR6) * sumR + (sumI3 + sumI4 + sumI5 + sumI6) * sumI + (sumR1 + sumR2) * (sumR1 + sumR2) + (sumI1 + sumI2) * (sumI1 + sumI2));
			}

			int offsetZ = hy.extN[1] * hy.extN[2] * nzy;
			for (int ny = 0; ny < Ny; ny++) {
				int offsetZY = offsetZ + ny * hy.extN[2];
				dy = ny * deltar - y0;
				for (int nx = 0; nx < Nx; nx++) {
					dx = nx * deltar - x0;
					hna.array[offsetZY + nx] = (float) interp(integral0, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					dhdna.array[offsetZY + nx] = (float) interp(integral1, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					d2hdna2.array[offsetZY + nx] = (float) interp(integral2, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
				}
			}
		}
		integral0 = null;
		integral1 = null;
		integral2 = null;
	}

	// Method PSFw.
	// Stores the PSF and its derivative and second derivative to the W-parameter in the corresponding Signal variables
	private void PSFw(double ni, double NA, double lambda, double W040, double deltar, double deltaz, int Nx, int Ny, int Nz, double x0, double y0, double z0, int normMode) {
		// Model and its W040 derivatives, written to hw, dhdw and d2hdw2. W040 enters only the
		// phase, whose derivative is -k * (rho^2 - rho^4). So the first field derivative
		// multiplies the sum by i times that, and the second by -k^2 * (rho^2 - rho^4)^2.
		double k = 2 * PI / lambda;
		double constJ;
		double constDefocus;
		double constSA = k * W040;
		double rho, rho2, constCos;
		double sumR, sumI, sumR1, sumI1;
		double sumR2, sumI2;
		double bessel, angle;
		int Nr, Nrho, nr, nrho;
		double dx, dy, deltarho;
		double[] integral0, integral1, integral2;

		dx = maxi(Math.abs(x0), Math.abs((Nx - 1) * deltar - x0));
		dy = maxi(Math.abs(y0), Math.abs((Ny - 1) * deltar - y0));
		Nr = 2 + (int) (Math.sqrt(dx * dx + dy * dy) / deltar);
		integral0 = new double[Nr];
		integral1 = new double[Nr];
		integral2 = new double[Nr];
		for (int nzy = 0; nzy < Nz; nzy++) {
			constDefocus = k * NA * NA * (nzy * deltaz - z0) / 2 / ni;
			for (nr = 0; nr < Nr; nr++) {
				constJ = k * NA * nr * deltar;
				if (constSA != 0.0) rho = Math.sqrt(Math.abs(constDefocus / constSA / 2));
				else rho = 0.0;
				rho2 = rho * rho;
				constCos = maxi(Math.abs(constDefocus + constSA), Math.abs(constDefocus * rho2 + constSA * rho2 * rho2));
				Nrho = (int) maxi(2 * (1 + (int) (constCos * 0.12)) * STEPRATE, 2 * (1 + (int) (constJ / 3)) * STEPRATE);
				deltarho = 1.0 / Nrho;

				sumR = 0.0;
				sumI = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 2 * Math.cos(angle) * bessel;
					sumI += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR += 4 * Math.cos(angle) * bessel;
					sumI += 4 * Math.sin(angle) * bessel;
				}
				bessel = J0(constJ);
				angle = constDefocus;
				sumR += Math.cos(angle) * bessel;
				sumI += Math.sin(angle) * bessel;

				sumR1 = 0.0;
				sumI1 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho) * (rho2 - rho2 * rho2);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 2 * Math.cos(angle) * bessel;
					sumI1 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho) * (rho2 - rho2 * rho2);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR1 += 4 * Math.cos(angle) * bessel;
					sumI1 += 4 * Math.sin(angle) * bessel;
				}
				// The endpoint weight is 0 because rho^2 - rho^4 vanishes at rho = 1.
				bessel = 0;
				angle = constDefocus;
				sumR1 += Math.cos(angle) * bessel;
				sumI1 += Math.sin(angle) * bessel;

				double sumR1mem = sumR1;
				// Multiplying by -i * k: the real part becomes k * imag and the imaginary part
				// becomes -k * real.
				sumR1 = k * sumI1;
				sumI1 = -k * sumR1mem;

				sumR2 = 0.0;
				sumI2 = 0.0;
				for (nrho = 1; nrho < Nrho / 2; nrho++) {
					rho = 2 * nrho * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho) * (rho2 - rho2 * rho2) * (rho2 - rho2 * rho2);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR2 += 2 * Math.cos(angle) * bessel;
					sumI2 += 2 * Math.sin(angle) * bessel;
				}
				for (nrho = 1; nrho <= Nrho / 2; nrho++) {
					rho = (2 * nrho - 1) * deltarho;
					rho2 = rho * rho;
					bessel = rho * J0(constJ * rho) * (rho2 - rho2 * rho2) * (rho2 - rho2 * rho2);
					angle = constDefocus * rho2 - k * W040 * (rho2 - rho2 * rho2);
					sumR2 += 4 * Math.cos(angle) * bessel;
					sumI2 += 4 * Math.sin(angle) * bessel;
				}
				bessel = 0;
				angle = constDefocus;
				sumR2 += Math.cos(angle) * bessel;
				sumI2 += Math.sin(angle) * bessel;
				sumR2 = -k * k * sumR2;
				sumI2 = -k * k * sumI2;

				integral0[nr] = deltarho * deltarho * (sumR * sumR + sumI * sumI);
				integral1[nr] = 2 * deltarho * deltarho * (sumR1 * sumR + sumI1 * sumI);
				integral2[nr] = 2 * deltarho * deltarho * (sumR2 * sumR + sumI2 * sumI + sumR1 * sumR1 + sumI1 * sumI1);
			}

			int offsetZ = hz.extN[1] * hz.extN[2] * nzy;
			for (int ny = 0; ny < Ny; ny++) {
				int offsetZY = offsetZ + ny * hz.extN[2];
				dy = ny * deltar - y0;
				for (int nx = 0; nx < Nx; nx++) {
					dx = nx * deltar - x0;
					hw.array[offsetZY + nx] = (float) interp(integral0, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					dhdw.array[offsetZY + nx] = (float) interp(integral1, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
					d2hdw2.array[offsetZY + nx] = (float) interp(integral2, Math.sqrt(dx * dx + dy * dy) / deltar) / 2.25f;
				}
			}
		}
		integral0 = null;
		integral1 = null;
		integral2 = null;
	}

	// Method maxi.
	// Sub function to return the maximum of two values
	private double maxi(double a, double b) {
		// Ties return a.
		if (a >= b) return a;
		else return b;
	}

	// Method J0.
	// zero order Bessel function
	private double J0(double x) // Bessel 1st kind 0th order
	{
		double r, y, theta0, f0;

		// J0 is even, so the argument's sign is dropped. x = 1.5 takes the polynomial branch with
		// y = 0.25; x = 6 takes the asymptotic branch with y = 0.5.
		if (x < 0.0) x = -x;
		if (x <= 3.0) {
			y = x * x / 9.0;
			r = t[0] + y * (t[1] + y * (t[2] + y * (t[3] + y * (t[4] + y * (t[5] + y * t[6])))));
		}
		else {
			y = 3.0 / x;
			theta0 = x + p[0] + y * (p[1] + y * (p[2] + y * (p[3] + y * (p[4] + y * (p[5] + y * p[6])))));
			f0 = f[0] + y * (f[1] + y * (f[2] + y * (f[3] + y * (f[4] + y * (f[5] + y * f[6])))));
			r = Math.sqrt(1 / x) * f0 * Math.cos(theta0);
		}
		return r;
	}

	// Method J0x2
	// zero order Bessel function divided by x^2
	private double J0x2(double x) // J0(x) /x^2
	{
		double r, y, theta0, f0;

		// Divides by x twice, so x = 0 returns infinity; PSFx and PSFy call it with 0 when nr = 0.
		if (x < 0.0) x = -x;
		if (x <= 3.0) {
			y = x * x / 9.0;
			r = 1.0 / x / x * (t[0] + y * (t[1] + y * (t[2] + y * (t[3] + y * (t[4] + y * (t[5] + y * t[6]))))));
		}
		else {
			y = 3.0 / x;
			theta0 = x + p[0] + y * (p[1] + y * (p[2] + y * (p[3] + y * (p[4] + y * (p[5] + y * p[6])))));
			f0 = f[0] + y * (f[1] + y * (f[2] + y * (f[3] + y * (f[4] + y * (f[5] + y * f[6])))));
			r = 1.0 / x / x * (Math.sqrt(1 / x) * f0 * Math.cos(theta0));
		}
		return r;
	}

	// Method J1.
	// calculates first order Bessel function of the first kind
	private double J1(double x) {
		double r, y, theta1, fone;

		// The small-argument branch multiplies the t1 polynomial by x, so J1(0) is 0.
		if (x < 0.0) x = -x;
		if (x <= 3.0) {
			y = x * x / 9.0;
			r = x * (t1[0] + y * (t1[1] + y * (t1[2] + y * (t1[3] + y * (t1[4] + y * (t1[5] + y * t1[6]))))));
		}
		else {
			y = 3.0 / x;
			theta1 = x + p1[0] + y * (p1[1] + y * (p1[2] + y * (p1[3] + y * (p1[4] + y * (p1[5] + y * p1[6])))));
			fone = f1[0] + y * (f1[1] + y * (f1[2] + y * (f1[3] + y * (f1[4] + y * (f1[5] + y * f1[6])))));
			r = Math.sqrt(1 / x) * fone * Math.cos(theta1);
		}
		return r;
	}

	// Method J1x1
	// first order Bessel function of first kind divided by x
	private double J1x1(double x) // = J1(x) / x
	{
		double r, y, theta1, fone;

		// The same polynomial as J1 without the leading x, so J1x1(0) = t1[0] = 0.5 and stays
		// finite.
		if (x < 0.0) x = -x;
		if (x <= 3.0) {
			y = x * x / 9.0;
			r = t1[0] + y * (t1[1] + y * (t1[2] + y * (t1[3] + y * (t1[4] + y * (t1[5] + y * t1[6])))));
		}
		else {
			y = 3.0 / x;
			theta1 = x + p1[0] + y * (p1[1] + y * (p1[2] + y * (p1[3] + y * (p1[4] + y * (p1[5] + y * p1[6])))));
			fone = f1[0] + y * (f1[1] + y * (f1[2] + y * (f1[3] + y * (f1[4] + y * (f1[5] + y * f1[6])))));
			r = 1.0 / x * Math.sqrt(1 / x) * fone * Math.cos(theta1);
		}
		return r;
	}

	// Method J1x3
	// first order Bessel function of first kind divided by x^3
	private double J1x3(double x) {
		// = 1/x^3 *J1(x)
		double r, y, theta1, fone;

		// 1/x^2 times J1x1's value in both branches, so x = 0 returns infinity.
		if (x < 0.0) x = -x;
		if (x <= 3.0) {
			y = x * x / 9.0;
			r = 1.0 / x / x * (t1[0] + y * (t1[1] + y * (t1[2] + y * (t1[3] + y * (t1[4] + y * (t1[5] + y * t1[6]))))));
		}
		else {
			y = 3.0 / x;
			theta1 = x + p1[0] + y * (p1[1] + y * (p1[2] + y * (p1[3] + y * (p1[4] + y * (p1[5] + y * p1[6])))));
			fone = f1[0] + y * (f1[1] + y * (f1[2] + y * (f1[3] + y * (f1[4] + y * (f1[5] + y * f1[6])))));
			r = 1.0 / x / x / x * (Math.sqrt(1 / x) * fone * Math.cos(theta1));
		}
		return r;
	}

	// Method interp.
	// interpolates the values of an array
	private double interp(double y[], double x) // calculate the values inside an array
	{
		// Linear interpolation at a nonnegative fractional index; x must satisfy (int) x + 1 <
		// y.length. For example, x = 2.25 gives 0.75 * y[3] + 0.25 * y[2].
		int xfloor = (int) x;
		double xfrac = x - xfloor;
		return (xfrac * y[xfloor + 1] + (1.0 - xfrac) * y[xfloor]);
	}

	// Method saveParameters
	// save all entered parameters in the properties file
	@Override
	public void saveParameters(Properties properties) {
		// Nx, Ny and Nz hold the sizes of the last processed image, and NA and W040 hold fitted
		// values after process.
		properties.setProperty("PSFModelBeads", beads + "");
		properties.setProperty("PSFModelThres", threshold + "");
		properties.setProperty("PSFModelNi", ni + "");
		properties.setProperty("PSFModelNa", NA + "");
		properties.setProperty("PSFModelW040", W040 + "");
		properties.setProperty("PSFModelLambda", lambda + "");
		properties.setProperty("PSFModelBackground", background + "");
		properties.setProperty("PSFModelDeltar", deltar + "");
		properties.setProperty("PSFModelDeltaz", deltaz + "");
		properties.setProperty("PSFModelNx", Nx + "");
		properties.setProperty("PSFModelNy", Ny + "");
		properties.setProperty("PSFModelNz", Nz + "");
		properties.setProperty("PSFModelIterations", iterations + "");
		properties.setProperty("PSFModelNormMode", normMode + "");
	}

	// Method loadParameters
	// load all parameters from the properties
	@Override
	public void loadParameters(Properties properties) {
		String s;

		// An absent key keeps the current value. A present but unparsable one throws
		// NumberFormatException and leaves the earlier fields already changed. The text fields
		// change only through updateGUI.
		s = properties.getProperty("PSFModelBeads", beads + "");
		beads = Integer.parseInt(s);
		s = properties.getProperty("PSFModelThres", threshold + "");
		threshold = Float.parseFloat(s);
		s = properties.getProperty("PSFModelNi", ni + "");
		ni = Float.parseFloat(s);
		s = properties.getProperty("PSFModelNa", NA + "");
		NA = Float.parseFloat(s);
		s = properties.getProperty("PSFModelW040", W040 + "");
		W040 = Float.parseFloat(s);
		s = properties.getProperty("PSFModelLambda", lambda + "");
		lambda = Float.parseFloat(s);
		s = properties.getProperty("PSFModelBackground", background + "");
		background = Float.parseFloat(s);
		s = properties.getProperty("PSFModelDeltar", deltar + "");
		deltar = Float.parseFloat(s);
		s = properties.getProperty("PSFModelDeltaz", deltaz + "");
		deltaz = Float.parseFloat(s);
		s = properties.getProperty("PSFModelNx", Nx + "");
		Nx = Integer.parseInt(s);
		s = properties.getProperty("PSFModelNy", Ny + "");
		Ny = Integer.parseInt(s);
		s = properties.getProperty("PSFModelNz", Nz + "");
		Nz = Integer.parseInt(s);
		s = properties.getProperty("PSFModelIterations", iterations + "");
		iterations = Integer.parseInt(s);
		s = properties.getProperty("PSFModelNormMode", normMode + "");
		normMode = Integer.parseInt(s);
	}

	// Method getParameters
	// read data from the interface and save to the class variables
	@Override
	public void getParameters() {
		// Copies only the nine edited values. Unparsable text throws NumberFormatException,
		// leaving the fields parsed before it updated.
		beads = Integer.parseInt(jTextFieldBeads.getText());
		threshold = Float.parseFloat(jTextFieldThres.getText());
		ni = Float.parseFloat(jTextFieldNi.getText());
		NA = Float.parseFloat(jTextFieldNa.getText());
		W040 = Float.parseFloat(jTextFieldW040.getText());
		lambda = Float.parseFloat(jTextFieldLambda.getText());
		background = Float.parseFloat(jTextFieldBackground.getText());
		deltar = Float.parseFloat(jTextFieldDeltar.getText());
		deltaz = Float.parseFloat(jTextFieldDeltaz.getText());
	}

	// Method updateGUI
	// write data from the class variables to the interface
	@Override
	public void updateGUI() {
		// Needed after loadParameters, reset or process, since those change only the fields.
		jTextFieldBeads.setText(beads + "");
		jTextFieldThres.setText(threshold + "");
		jTextFieldNi.setText(ni + "");
		jTextFieldNa.setText(NA + "");
		jTextFieldW040.setText(W040 + "");
		jTextFieldLambda.setText(lambda + "");
		jTextFieldBackground.setText(background + "");
		jTextFieldDeltar.setText(deltar + "");
		jTextFieldDeltaz.setText(deltaz + "");
	}

	// Method reset.
	// resets all entered values to default
	@Override
	public void reset() {
		// Restores the fields but not the text fields, so updateGUI is needed to show the
		// defaults. iterations becomes 3, which changes the progress step in process.
		beads = 1;
		threshold = 0.9f;
		ni = 1.51f;
		NA = 1.4f;
		W040 = 0.0f;
		lambda = 530 / 1000000000.0f;
		background = 500.0f;
		deltar = 1.0635e-07f;
		deltaz = 1.5625e-07f;
		Nx = 64;
		Ny = 64;
		Nz = 15;
		iterations = 3;
		normMode = PEAK;
	}

	/**
	 * Range checks per field: beads 1 to 5, threshold 0 to 1, ni and NA 0 to 10, W040 -1 to 1,
	 * background 0 to 1000. Lengths are in metres, 0 to 1.
	 */
	class MyVerifier extends AbstractVerifier {
		@Override
		protected boolean checkField(JComponent input, boolean changeIt) {
			// Each rule passes the label text as the field's display name.
			if (input == jTextFieldBeads) {
				return checkIntField(getName(), jLabelBeads.getText(), jTextFieldBeads, 1, 5, 1, changeIt);
			}

			if (input == jTextFieldThres) {
				return checkFloatField(getName(), jLabelThres.getText(), jTextFieldThres, 0f, 1f, 0.9f, changeIt);
			}

			if (input == jTextFieldNi) {
				return checkFloatField(getName(), jLabelNi.getText(), jTextFieldNi, 0f, 10f, 1.51f, changeIt);
			}

			if (input == jTextFieldNa) {
				return checkFloatField(getName(), jLabelNa.getText(), jTextFieldNa, 0f, 10f, 0.5f, changeIt);
			}

			if (input == jTextFieldW040) {
				return checkFloatField(getName(), jLabelW040.getText(), jTextFieldW040, -1f, 1f, 0.0f, changeIt);
			}

			if (input == jTextFieldLambda) {
				return checkFloatField(getName(), jLabelLambda.getText(), jTextFieldLambda, 0f, 1f, 600.0f / 1000000000.0f, changeIt);
			}

			if (input == jTextFieldBackground) {
				return checkFloatField(getName(), jLabelBackground.getText(), jTextFieldBackground, 0f, 1000f, 500.0f, changeIt);
			}

			if (input == jTextFieldDeltar) {
				return checkFloatField(getName(), jLabelDeltar.getText(), jTextFieldDeltar, 0f, 1f, 100f / 1000000000.0f, changeIt);
			}

			if (input == jTextFieldDeltaz) {
				return checkFloatField(getName(), jLabelDeltaz.getText(), jTextFieldDeltaz, 0f, 1f, 500f / 1000000000.0f, changeIt);
			}

			// Components other than the nine fields are accepted without a check.
			return true;
		}
	}

}
