package toolbox;

import ij.IJ;

import java.io.File;
import java.io.IOException;

import lanlazo.Wisdom;
import lanlazo.real.nd.Plan;

/**
 * This class is devoted to the Discrete Fourier Transform (DFT) calculations
 * and provides the ground for the safe calculation of the operations.
 */

public class ToolboxFourier {

	/** The FFTW plan for the forward Fourier transform. */
	Plan planForwardFFTW = null;
	/** The FFTW plan for the inverse Fourier transform. */
	Plan planInverseFftw = null;
	/** Boolean to determine if the FFTW method is used. */
	boolean useFFTW = false;
	/** The dimensions of the Signal that can be processed. */
	int[] dimensions;

	/**
	 * Constructor method to initialize the dimensions of the transform, to
	 * initialize the FFTW functionality if set, and to read or generate the
	 * required wisdom file for the FFTW transform.
	 */
	public ToolboxFourier(int[] dim, boolean useFFTW, String wisdomFileName) {

		// The dimensions are copied element by element, so later changes to the caller's array do
		// not change which signals are accepted.
		dimensions = new int[dim.length];
		for (int i = 0; i < dimensions.length; i++)
			dimensions[i] = dim[i];
		this.useFFTW = useFFTW;

		// Get or Create Plans and Save in Wisdom File.

		if (useFFTW) {
			File wisdomFile = new File(wisdomFileName);
			try {
				// Wisdom is loaded before the plans are built so FFTW can reuse earlier planning.
				// A failed read only warns, and planning then proceeds without it.
				Wisdom.load(wisdomFile);
			} catch (IOException e) {
				IJ.error("Warning: the FFTW wisdom file " + wisdomFileName
						+ " cannot be read.");
			}
			// -1 selects the forward sign and 1 the inverse. Both plans are built once here and
			// reused for every compatible signal.
			planForwardFFTW = new Plan(dimensions, -1, 24);
			planInverseFftw = new Plan(dimensions, 1, 24);
			try {
				// Saving after planning keeps any wisdom gathered while the plans were built. A
				// failed write only warns.
				Wisdom.save(wisdomFile);
			} catch (IOException e) {
				IJ.error("Warning: the FFTW wisdom file " + wisdomFileName
						+ " cannot be written.");
			}
			wisdomFile = null;
		}

	}

	/**
	 * This method verifies if the dimensions of the Signal are compatible with
	 * the ones of the ToolboxFourier instance.
	 */

	public boolean signalIsCompatible(Signal s) {

		// A signal matches only if its rank and every size equal the stored dimensions exactly.
		if (s.N.length != dimensions.length)
			return false;
		for (int i = 0; i < dimensions.length; i++)
			if (s.N[i] != dimensions[i])
				return false;
		return true;
	}

	/**
	 * This method invokes the chosen forward DFT: FFTW or FFT.
	 */

	public void forwardDFT(Signal s) {

		// The boolean from the chosen method is dropped here, so a rejected signal is returned
		// unchanged.
		if (useFFTW)
			forwardFFTW(s);
		else
			forwardFFT(s);
	}

	/**
	 * This method invokes the chosen inverse DFT: FFTW or FFT.
	 */

	public void inverseDFT(Signal s) {

		if (useFFTW)
			inverseFFTW(s);
		else
			inverseFFT(s);
	}

	/**
	 * This method calculates the forward DFT with the FFTW method.
	 */

	public boolean forwardFFTW(Signal s) {

		// The data is left untouched when the signal is already in Fourier space or its shape
		// differs from the plan's.
		if (!s.isReal || !useFFTW || !signalIsCompatible(s))
			return false;
		planForwardFFTW.transform(s.array);
		s.isReal = false;
		return true;
	}

	/**
	 * This method calculates the inverse DFT with the FFTW method.
	 */

	public boolean inverseFFTW(Signal s) {

		if (s.isReal || !useFFTW || !signalIsCompatible(s))
			return false;
		// The loop below divides all extLength stored floats, real and imaginary alike, by
		// s.length.
		planInverseFftw.transform(s.array);
		// In FFTW inverse transform is done without previous scaling.
		for (int i = 0; i < s.extLength; i++)
			s.array[i] /= s.length;
		s.isReal = true;
		return true;
	}

	/**
	 * This method calculates the forward DFT in real space with the FFT
	 * alternative method (no FFTW).
	 */

	public boolean forwardFFT(Signal s) {

		// If the Signal is not in real space, it cannot accept the
		// transform.

		if (!s.isReal)
			return false;

		// Transform Signal in 1D case.

		if (s.D == 1) {

			// The real samples are copied out in full before the array is overwritten, so writing
			// interleaved pairs in place cannot clobber unread input.
			FFT1D fft = new FFT1D(s.N[0]);
			double[] real = new double[s.N[0]];
			double[] imag = new double[s.N[0]];

			for (int i = 0; i < s.N[0]; i++)
				real[i] = s.array[i];
			fft.transform(real, imag, s.N[0], 0);
			// Only extN[0]/2 complex bins are written back, as interleaved re,im floats. For
			// example, N=8 and extN=10 keeps bins 0 to 4.
			for (int i = 0; i < s.extN[0]; i += 2) {
				s.array[i] = (float) real[i / 2];
				s.array[i + 1] = (float) imag[i / 2];
			}
			s.isReal = false;
			return true;
		}

		// Transform Signal in 2D case.

		if (s.D == 2) {

			// The row stride is extN[1], the interleaved length of the last dimension, so element
			// (y,x) is at y*extN[1]+x.
			int factorY = s.extN[1];
			int contribY;
			int x, y;
			FFT1D fft = new FFT1D(s.N[1]);
			double[] real = new double[s.N[1]];
			double[] imag = new double[s.N[1]];
			// First pass: a real-to-complex transform along the last dimension, done only for the
			// N[0] rows that hold samples.
			for (y = 0; y < s.N[0]; y++) {
				contribY = factorY * y;
				for (x = 0; x < s.N[1]; x++) {
					real[x] = s.array[x + contribY];
					// imag must be cleared for each row because the previous transform left its
					// output there.
					imag[x] = 0.0;
				}
				fft.transform(real, imag, s.N[1], 0);
				for (x = 0; x < s.extN[1]; x += 2) {
					s.array[x + contribY] = (float) real[x / 2];
					s.array[x + 1 + contribY] = (float) imag[x / 2];
				}
			}
			fft = new FFT1D(s.extN[0]);
			real = new double[s.extN[0]];
			imag = new double[s.extN[0]];
			// Second pass: a complex FFT down each column, taking one re,im pair per column.
			for (x = 0; x < s.extN[1]; x += 2) {
				for (y = 0; y < s.extN[0]; y++) {
					real[y] = s.array[factorY * y + x];
					imag[y] = s.array[factorY * y + x + 1];
				}
				fft.transform(real, imag, s.extN[0], 0);
				for (y = 0; y < s.extN[0]; y++) {
					s.array[factorY * y + x] = (float) real[y];
					s.array[factorY * y + x + 1] = (float) imag[y];
				}
			}
			s.isReal = false;
			return true;
		}

		// Transform Signal in 3D case.

		if (s.D == 3) {

			// Element (z,y,x) sits at z*factorZ + y*factorY + x. For example, extN={4,6,10} gives
			// strides 60 and 10.
			int factorZ = s.extN[1] * s.extN[2];
			int factorY = s.extN[2];
			int contribZ;
			int contribY;
			int contribYZ;
			int contribXZ;
			int contribXY;
			int x, y, z;

			FFT1D fft = new FFT1D(s.N[2]);
			double[] real = new double[s.N[2]];
			double[] imag = new double[s.N[2]];
			for (z = 0; z < s.N[0]; z++) {
				contribZ = z * factorZ;
				for (y = 0; y < s.N[1]; y++) {
					contribYZ = factorY * y + contribZ;
					for (x = 0; x < s.N[2]; x++) {
						real[x] = s.array[x + contribYZ];
						imag[x] = 0.0;
					}
					fft.transform(real, imag, s.N[2], 0);
					for (x = 0; x < s.extN[2]; x += 2) {
						s.array[x + contribYZ] = (float) real[x / 2];
						s.array[x + 1 + contribYZ] = (float) imag[x / 2];
					}
				}
			}
			// The remaining passes are full complex transforms over the pairs, first along y and
			// then along z.
			fft = new FFT1D(s.extN[1]);
			real = new double[s.extN[1]];
			imag = new double[s.extN[1]];
			for (z = 0; z < s.extN[0]; z++) {
				contribZ = z * factorZ;
				for (x = 0; x < s.extN[2]; x += 2) {
					contribXZ = contribZ + x;
					for (y = 0; y < s.extN[1]; y++) {
						real[y] = s.array[factorY * y + contribXZ];
						imag[y] = s.array[factorY * y + contribXZ + 1];
					}
					fft.transform(real, imag, s.extN[1], 0);
					for (y = 0; y < s.extN[1]; y++) {
						s.array[factorY * y + contribXZ] = (float) real[y];
						s.array[factorY * y + contribXZ + 1] = (float) imag[y];
					}
				}
			}
			fft = new FFT1D(s.extN[0]);
			real = new double[s.extN[0]];
			imag = new double[s.extN[0]];
			for (y = 0; y < s.extN[1]; y++) {
				contribY = y * factorY;
				for (x = 0; x < s.extN[2]; x += 2) {
					contribXY = contribY + x;
					for (z = 0; z < s.extN[0]; z++) {
						real[z] = s.array[factorZ * z + contribXY];
						imag[z] = s.array[factorZ * z + contribXY + 1];
					}
					fft.transform(real, imag, s.extN[0], 0);
					for (z = 0; z < s.extN[0]; z++) {
						s.array[factorZ * z + contribXY] = (float) real[z];
						s.array[factorZ * z + contribXY + 1] = (float) imag[z];
					}
				}
			}
			s.isReal = false;
			return true;
		}

		// For transforms in 4D or larger space.

		if (s.D > 0) {

			// Number of cumulative elements corresponding to each
			// dimension point.

			int[] factor = new int[s.N.length];
			// factor[i] is the stride of dimension i, the product of extN over all later
			// dimensions. For example, extN={2,3,4,10} gives {120,40,10,1}. Only ranks of 4 or
			// more reach this point, and a rank of 0 or less returns false.
			for (int i = 0; i < s.N.length; i++) {
				factor[i] = 1;
				for (int j = i + 1; j < s.N.length; j++)
					factor[i] *= s.extN[j];
			}

			// FFT passes.

			recursiveFftFirstPass(s, factor, 0, 0);
			// The real-to-complex pass along the last dimension must run first, because every
			// later pass reads re,im pairs.
			for (int i = s.N.length - 2; i >= 0; i--)
				recursiveFftPass(s, factor, i, 0, 0);
			s.isReal = false;
			return true;
		}

		return false;
	}

	/**
	 * This method calculates the inverse DFT in real space with the FFT
	 * alternative method (no FFTW).
	 */

	public boolean inverseFFT(Signal s) {

		// If the Signal is not in Fourier space, it cannot accept the
		// transform.

		if (s.isReal)
			return false;

		// Transform Signal in 1D case.

		if (s.D == 1) {
			FFT1D fft = new FFT1D(s.N[0]);
			double[] real = new double[s.N[0]];
			double[] imag = new double[s.N[0]];

			for (int i = 0; i < s.extN[0] / 2; i++) {
				real[i] = s.array[2 * i];
				imag[i] = s.array[2 * i + 1];
			}
			// Bins not stored are rebuilt from conjugate symmetry, X[N-k] = conj(X[k]). For
			// example, with N=8 and extN=10, bins 5, 6 and 7 are taken from bins 3, 2 and 1.
			for (int i = s.extN[0] / 2; i < s.N[0]; i++) {
				real[i] = real[s.N[0] - i];
				imag[i] = -imag[s.N[0] - i];
			}
			fft.inverse(real, imag, s.N[0], 0);
			// Only the real parts are kept; for conjugate symmetric input the imaginary output is
			// only rounding.
			for (int i = 0; i < s.N[0]; i++)
				s.array[i] = (float) real[i];
			s.isReal = true;
			return true;
		}

		// Transform Signal in 2D case.

		if (s.D == 2) {

			int factorY = s.extN[1];
			int contribY;
			int x, y;

			// The passes run in the reverse order of forwardFFT. The complex columns are inverted
			// first, so each row along the last dimension is conjugate symmetric again when the
			// complex-to-real step runs.
			FFT1D fft = new FFT1D(s.extN[0]);
			double[] real = new double[s.extN[0]];
			double[] imag = new double[s.extN[0]];
			for (x = 0; x < s.extN[1]; x += 2) {
				for (y = 0; y < s.extN[0]; y++) {
					real[y] = s.array[factorY * y + x];
					imag[y] = s.array[factorY * y + x + 1];
				}
				fft.inverse(real, imag, s.extN[0], 0);
				for (y = 0; y < s.extN[0]; y++) {
					s.array[factorY * y + x] = (float) real[y];
					s.array[factorY * y + x + 1] = (float) imag[y];
				}
			}
			fft = new FFT1D(s.N[1]);
			real = new double[s.N[1]];
			imag = new double[s.N[1]];
			for (y = 0; y < s.N[0]; y++) {
				contribY = factorY * y;
				for (x = 0; x < s.extN[1] / 2; x++) {
					real[x] = s.array[2 * x + contribY];
					imag[x] = s.array[2 * x + 1 + contribY];
				}
				for (x = s.extN[1] / 2; x < s.N[1]; x++) {
					real[x] = real[s.N[1] - x];
					imag[x] = -imag[s.N[1] - x];
				}
				fft.inverse(real, imag, s.N[1], 0);
				for (x = 0; x < s.N[1]; x++) {
					s.array[x + contribY] = (float) real[x];
				}
			}
			s.isReal = true;
			return true;
		}

		// Transform Signal in 3D case.

		if (s.D == 3) {

			int factorZ = s.extN[1] * s.extN[2];
			int factorY = s.extN[2];
			int contribZ;
			int contribY;
			int contribYZ;
			int contribXZ;
			int contribXY;
			int x, y, z;

			FFT1D fft = new FFT1D(s.extN[0]);
			double[] real = new double[s.extN[0]];
			double[] imag = new double[s.extN[0]];
			for (y = 0; y < s.extN[1]; y++) {
				contribY = y * factorY;
				for (x = 0; x < s.extN[2]; x += 2) {
					contribXY = contribY + x;
					for (z = 0; z < s.extN[0]; z++) {
						real[z] = s.array[factorZ * z + contribXY];
						imag[z] = s.array[factorZ * z + contribXY + 1];
					}
					fft.inverse(real, imag, s.extN[0], 0);
					for (z = 0; z < s.extN[0]; z++) {
						s.array[factorZ * z + contribXY] = (float) real[z];
						s.array[factorZ * z + contribXY + 1] = (float) imag[z];
					}
				}
			}
			fft = new FFT1D(s.extN[1]);
			real = new double[s.extN[1]];
			imag = new double[s.extN[1]];
			for (z = 0; z < s.extN[0]; z++) {
				contribZ = z * factorZ;
				for (x = 0; x < s.extN[2]; x += 2) {
					contribXZ = contribZ + x;
					for (y = 0; y < s.extN[1]; y++) {
						real[y] = s.array[factorY * y + contribXZ];
						imag[y] = s.array[factorY * y + contribXZ + 1];
					}
					fft.inverse(real, imag, s.extN[1], 0);
					for (y = 0; y < s.extN[1]; y++) {
						s.array[factorY * y + contribXZ] = (float) real[y];
						s.array[factorY * y + contribXZ + 1] = (float) imag[y];
					}
				}
			}
			fft = new FFT1D(s.N[2]);
			real = new double[s.N[2]];
			imag = new double[s.N[2]];
			for (z = 0; z < s.N[0]; z++) {
				contribZ = z * factorZ;
				for (y = 0; y < s.N[1]; y++) {
					contribYZ = factorY * y + contribZ;
					for (x = 0; x < s.extN[2] / 2; x++) {
						real[x] = s.array[2 * x + contribYZ];
						imag[x] = s.array[2 * x + 1 + contribYZ];
					}
					for (x = s.extN[2] / 2; x < s.N[2]; x++) {
						real[x] = real[s.N[2] - x];
						imag[x] = -imag[s.N[2] - x];
					}
					fft.inverse(real, imag, s.N[2], 0);
					for (x = 0; x < s.N[2]; x++) {
						s.array[x + contribYZ] = (float) real[x];
					}
				}
			}
			s.isReal = true;
			return true;
		}

		// For transforms in 4D or larger space.

		if (s.D > 0) {
			// Number of cumulative elements corresponding to each
			// dimension point.

			int[] factor = new int[s.N.length];
			for (int i = 0; i < s.N.length; i++) {
				factor[i] = 1;
				for (int j = i + 1; j < s.N.length; j++)
					factor[i] *= s.extN[j];
			}

			// FFT passes.

			for (int i = 0; i < s.N.length - 1; i++)
				recursiveInverseFftPass(s, factor, i, 0, 0);
			// The complex-to-real pass along the last dimension must come after all complex
			// passes, because it needs the conjugate symmetric rows they produce.
			recursiveInverseFftLastPass(s, factor, 0, 0);
			s.isReal = true;
			return true;
		}
		return false;
	}

	/**
	 * This method calculates the real-to-complex FFT along the last dimension
	 * of the Signal, for every position in the other dimensions.
	 */

	private void recursiveFftFirstPass(Signal s, int[] factor, int offset,
			int currentDim) {

		int x;
		int i;
		int nextDim = currentDim + 1;
		int offsetModified;

		// Go through all dimensions except by the last one to reach
		// the required FFT dimension.

		if (currentDim < s.N.length - 1) {
			// Outer dimensions walk only N entries, since only the rows holding real samples are
			// transformed.
			for (i = 0; i < s.N[currentDim]; i++) {
				offsetModified = offset + factor[currentDim] * i;
				recursiveFftFirstPass(s, factor, offsetModified, nextDim);
			}
			return;
		}

		// Perform the actual FFT.

		FFT1D fft = new FFT1D(s.N[currentDim]);
		double[] real = new double[s.N[currentDim]];
		double[] imag = new double[s.N[currentDim]];
		for (x = 0; x < s.N[currentDim]; x++) {
			real[x] = s.array[x + offset];
			imag[x] = 0.0;
		}

		fft.transform(real, imag, s.N[currentDim], 0);
		// The pairs overwrite the real samples starting at offset, which are already held in
		// real[].
		for (x = 0; x < s.extN[currentDim]; x += 2) {
			s.array[x + offset] = (float) real[x / 2];
			s.array[x + 1 + offset] = (float) imag[x / 2];
		}
	}

	/**
	 * This method calculates the FFT along the passDim dimension. It is
	 * repeated ND-1 times, starting by the second to last dimension and going
	 * backwards, excluding the last one (it is done previously in
	 * recursiveFftFirstPass).
	 */

	private void recursiveFftPass(Signal s, int[] factor, int passDim,
			int offset, int currentDim) {

		int x;
		int i;
		int nextDim = currentDim + 1;
		int offsetModified;
		int totalOffset;

		// Go through all dimensions except by the last one (it was
		// done earlier) to reach the required FFT dimension.

		if (currentDim != passDim) {
			// This branch is reached for every dimension except passDim. passDim itself is skipped
			// with an unchanged offset, so the leaf walks it through factor[passDim].
			if (currentDim < s.N.length - 1) {
				for (i = 0; i < s.extN[currentDim]; i++) {
					offsetModified = offset + factor[currentDim] * i;
					recursiveFftPass(s, factor, passDim, offsetModified,
							nextDim);
				}
				return;
			}

			// Perform the actual FFT, once the proper location is
			// reached, along the passDim dimension.

			FFT1D fft = new FFT1D(s.extN[passDim]);
			double[] real = new double[s.extN[passDim]];
			double[] imag = new double[s.extN[passDim]];
			// At the last dimension, each complex column (x, x+1) is transformed along passDim,
			// stepping factor[passDim] floats per sample.
			for (x = 0; x < s.extN[s.N.length - 1]; x += 2) {
				totalOffset = offset + x;
				for (i = 0; i < s.extN[passDim]; i++) {
					real[i] = s.array[(factor[passDim] * i) + totalOffset];
					imag[i] = s.array[(factor[passDim] * i) + totalOffset + 1];
				}

				fft.transform(real, imag, s.extN[passDim], 0);
				for (i = 0; i < s.extN[passDim]; i++) {
					s.array[(factor[passDim] * i) + totalOffset] = (float) real[i];
					s.array[(factor[passDim] * i) + totalOffset + 1] = (float) imag[i];
				}
			}
			return;
		}

		// If dimension = passDim, nothing is done at this level, explore
		// next dimension.

		recursiveFftPass(s, factor, passDim, offset, nextDim);
	}

	/**
	 * This method calculates the inverse ND FFT in the last dimension of the
	 * Signal.
	 */

	private void recursiveInverseFftLastPass(Signal s, int[] factor,
			int offset, int currentDim) {

		int x;
		int i;
		int nextDim = currentDim + 1;
		int offsetModified;

		// Go through all dimensions except by the last one to reach
		// the required FFT dimension.

		if (currentDim < s.N.length - 1) {
			for (i = 0; i < s.N[currentDim]; i++) {
				offsetModified = offset + factor[currentDim] * i;
				recursiveInverseFftLastPass(s, factor, offsetModified, nextDim);
			}
			return;
		}

		// Perform the actual FFT.

		FFT1D fft = new FFT1D(s.N[currentDim]);
		double[] real = new double[s.N[currentDim]];
		double[] imag = new double[s.N[currentDim]];
		// The stored half-spectrum fills the first extN/2 entries, and the loop below completes
		// the rest by conjugate symmetry.
		for (x = 0; x < s.extN[currentDim] / 2; x++) {
			real[x] = s.array[2 * x + offset];
			imag[x] = s.array[2 * x + 1 + offset];
		}
		for (x = s.extN[currentDim] / 2; x < s.N[currentDim]; x++) {
			real[x] = real[s.N[currentDim] - x];
			imag[x] = -imag[s.N[currentDim] - x];
		}

		fft.inverse(real, imag, s.N[currentDim], 0);
		for (x = 0; x < s.N[currentDim]; x++) {
			s.array[x + offset] = (float) real[x];
		}
	}

	/**
	 * This method calculates the inverse FFT along the passDim dimension. It
	 * is repeated ND-1 times, starting by the first dimension and going
	 * forward, excluding the last one (it is done afterwards in
	 * recursiveInverseFftLastPass).
	 */

	private void recursiveInverseFftPass(Signal s, int[] factor, int passDim,
			int offset, int currentDim) {

		int nextDim = currentDim + 1;
		int x;
		int i;
		int offsetModified;
		int totalOffset;

		// Go through all dimensions except by the last one to reach
		// the required FFT dimension.

		if (currentDim != passDim) {
			// Non-pass dimensions loop over extN entries, matching the layout written by the
			// forward passes.
			if (currentDim < s.N.length - 1) {
				for (i = 0; i < s.extN[currentDim]; i++) {
					offsetModified = offset + factor[currentDim] * i;
					recursiveInverseFftPass(s, factor, passDim,
							offsetModified, nextDim);
				}
				return;
			}

			// Perform the actual FFT.

			FFT1D fft = new FFT1D(s.extN[passDim]);
			double[] real = new double[s.extN[passDim]];
			double[] imag = new double[s.extN[passDim]];
			for (x = 0; x < s.extN[s.N.length - 1]; x += 2) {
				totalOffset = offset + x;
				for (i = 0; i < s.extN[passDim]; i++) {
					real[i] = s.array[(factor[passDim] * i) + totalOffset];
					imag[i] = s.array[(factor[passDim] * i) + totalOffset + 1];
				}

				fft.inverse(real, imag, s.extN[passDim], 0);
				for (i = 0; i < s.extN[passDim]; i++) {
					s.array[(factor[passDim] * i) + totalOffset] = (float) real[i];
					s.array[(factor[passDim] * i) + totalOffset + 1] = (float) imag[i];
				}
			}
			return;
		}

		// If dimension = passDim, nothing happens, explore next
		// dimension.

		recursiveInverseFftPass(s, factor, passDim, offset, nextDim);
	}
}
