/*
 * Provides static arithmetic, norms, frequency-domain operators and indexing helpers for Signal
 * objects, which keep their samples in one flat float array laid out row-major with strides taken
 * from extN. A real signal has N[D-1] valid samples in each row of extN[D-1] floats, and the sums,
 * norms and extrema skip the rest of the row. A complex signal stores interleaved real/imaginary
 * pairs for the non-redundant half of a Hermitian spectrum along the last axis, so the spectral
 * sums use isCountedOnce to weight mirrored bins twice. Most binary operations first call
 * checkCompatibility and then overwrite their first argument in place, returning false without
 * touching anything when shapes or domains differ. filterBy2D and minConstraint use a
 * ToolboxFourier to move between domains, while the Laplacian, derivative and Gaussian builders
 * write their values straight into the packed layout.
 */
package toolbox;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import toolbox.random.Poisson;

public class ToolboxSignal {

	public ToolboxSignal() {
	}

	/**
	 * Multiplies s1 by s2 element by element in place and returns false, leaving s1 untouched,
	 * when checkCompatibility fails. Real signals are multiplied float by float over extLength,
	 * padding included, and complex ones pair by pair as complex numbers.
	 */
	public static boolean multiply(Signal s1, Signal s2) {
		if (checkCompatibility(s1, s2)) {
			if (s1.isReal) {
				for (int i = 0; i < s1.extLength; i++)
					s1.array[i] = s1.array[i] * s2.array[i];
			}
			else {
				float temp1;
				float temp2;
				for (int i = 0; i < s1.extLength / 2; i++) {
					// temp1 keeps s1's real part because that part is overwritten before the
					// imaginary part is computed. For (1+2i)(3+4i) the real part is 1·3−2·4 = −5,
					// and the imaginary part is 1·4+2·3 = 10, using the saved 1.
					temp1 = s1.array[2 * i];
					temp2 = s2.array[2 * i];
					s1.array[2 * i] = temp1 * temp2 - s1.array[2 * i + 1] * s2.array[2 * i + 1];
					s1.array[2 * i + 1] = temp1 * s2.array[2 * i + 1] + s1.array[2 * i + 1] * temp2;
				}
			}

			return true;
		}
		else
			return false;
	}

	/**
	 * Applies a complex 2D frequency response to a 2D image, or slice by slice along the first
	 * axis to a 3D volume. A real input is taken to the frequency domain, multiplied and brought
	 * back, so it stays real; a complex input is only multiplied. Returns false for a real filter
	 * or wrong dimensions, or when a slice does not fit the filter's shape, in which case earlier
	 * slices of the volume are already filtered.
	 */
	public static boolean filterBy2D(Signal s, Signal filter, ToolboxFourier fftTB) {
		if ((s != null) && (filter != null) && ((s.D == 3) || (s.D == 2)) && (filter.D == 2)) {
			if ((filter.isReal) == true)
				return false;

			// The caller's domain is remembered here because s, or each slice, becomes complex
			// after forwardDFT, and the inverse transform must run only when the input started
			// real.
			boolean was_real = s.isReal;
			if (s.D == 3) {
				// One scratch 2D signal shaped like the filter is reused for every slice; getSlice
				// rejects it unless filter.N equals the volume's last two sizes.
				Signal slice = new Signal(filter.N);

				for (int i = 0; i < s.N[0]; i++) {
					if (getSlice(s, i, slice) == false)
						return false;
					// getSlice copies s.isReal into the slice, so the flag left by the previous
					// slice's inverse transform is reset from the volume before this test.
					if (slice.isReal)
						fftTB.forwardDFT(slice);

					multiply(slice, filter);

					if (was_real == true)
						fftTB.inverseDFT(slice);

					if (putSlice(s, i, slice) == false)
						return false;
				}
				return true;
			}
			else if (s.D == 2) {
				if (s.isReal == true)
					fftTB.forwardDFT(s);

				multiply(s, filter);
				if (was_real == true)
					fftTB.inverseDFT(s);
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces s1 with s1 times the complex conjugate of s2 and accepts only complex, compatible
	 * pairs. For (1+2i) and (3+4i) the real part is 1·3+2·4 = 11 and the imaginary part is
	 * −1·4+2·3 = 2.
	 */
	public static boolean multiplyConj(Signal s1, Signal s2) {
		if (s1.isReal || !checkCompatibility(s1, s2))
			return false;

		float temp1, temp2;
		for (int i = 0; i < s1.extLength / 2; i++) {
			temp1 = s1.array[2 * i];
			temp2 = s2.array[2 * i];
			s1.array[2 * i] = temp1 * temp2 + s1.array[2 * i + 1] * s2.array[2 * i + 1];
			s1.array[2 * i + 1] = -temp1 * s2.array[2 * i + 1] + s1.array[2 * i + 1] * temp2;
		}
		return true;
	}

	/**
	 * Adds s2 into s1 over all extLength floats, padding included, after checkCompatibility.
	 */
	public static boolean add(Signal s1, Signal s2) {
		if (checkCompatibility(s1, s2)) {
			for (int i = 0; i < s1.extLength; i++)
				s1.array[i] += s2.array[i];
			return true;
		} else
			return false;
	}

	/**
	 * Works like add but adds |s2| per float, so for complex signals the real and imaginary parts
	 * are made non-negative separately rather than taking the modulus.
	 */
	public static boolean addAbs(Signal s1, Signal s2) {
		if (checkCompatibility(s1, s2)) {
			for (int i = 0; i < s1.extLength; i++)
				s1.array[i] += Math.abs(s2.array[i]);
			return true;
		} else
			return false;
	}

	/**
	 * Divides s1 by s2 in place, zeroing bins whose divisor is below threshold instead of
	 * dividing. No compatibility check is made, so s2 must hold at least s1's extLength floats.
	 * For real data the test is on the signed value, so negative divisors are zeroed too; for
	 * complex data the test is on the modulus.
	 */
	public static void divideStable(Signal s1, Signal s2, float threshold) {
		if (s1.isReal) {
			for (int i = 0; i < s1.extLength; i++)
				if (s2.array[i] < threshold)
					s1.array[i] = 0;
				else
					s1.array[i] = s1.array[i] / s2.array[i];
		} else {
			float temp;
			float module;
			for (int i = 0; i < s1.extLength / 2; i++) {
				// module holds |s2|², so the quotient is s1·conj(s2)/|s2|², and the square root is
				// taken only for the threshold test. temp keeps s1's real part, which is
				// overwritten before the imaginary part needs it.
				module = s2.array[2 * i] * s2.array[2 * i] + s2.array[2 * i + 1]
						* s2.array[2 * i + 1];
				if (Math.sqrt(module) < threshold) {
					s1.array[2 * i] = 0;
					s1.array[2 * i + 1] = 0;
				} else {
					temp = s1.array[2 * i];
					s1.array[2 * i] = (s1.array[2 * i] * s2.array[2 * i] + s1.array[2 * i + 1]
							* s2.array[2 * i + 1])
							/ module;
					s1.array[2 * i + 1] = (s1.array[2 * i + 1] * s2.array[2 * i] - temp
							* s2.array[2 * i + 1])
							/ module;
				}
			}
		}
	}

	/**
	 * Computes the same quotient s1/s2 as divideStable but writes it into s2 and leaves s1
	 * unchanged, checking shapes first. Callers that still need the divisor must copy it before
	 * calling.
	 */
	public static boolean divideStable2(Signal s1, Signal s2, float threshold) {
		if (checkCompatibility(s1, s2)) {
			if (s1.isReal) {
				for (int i = 0; i < s1.extLength; i++)
					if (s2.array[i] < threshold)
						s2.array[i] = 0;
					else
						s2.array[i] = s1.array[i] / s2.array[i];
			} else {
				float temp;
				float module2;
				for (int i = 0; i < s1.extLength / 2; i++) {
					module2 = s2.array[2 * i] * s2.array[2 * i] + s2.array[2 * i + 1]
							* s2.array[2 * i + 1];
					if (Math.sqrt(module2) < threshold) {
						s2.array[2 * i] = 0;
						s2.array[2 * i + 1] = 0;
					} else {
						// temp saves s2's real part because the output overwrites s2 and the
						// imaginary part still needs it. (a+bi)/(c+di) gives real part (ac+bd)/m
						// and imaginary part (bc−ad)/m, with m = c²+d².
						temp = s2.array[2 * i];
						s2.array[2 * i] = (s1.array[2 * i] * s2.array[2 * i] + s1.array[2 * i + 1]
								* s2.array[2 * i + 1])
								/ module2;
						s2.array[2 * i + 1] = (s1.array[2 * i + 1] * temp - s1.array[2 * i]
								* s2.array[2 * i + 1])
								/ module2;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Two signals are compatible when their dimension count, domain, lengths and every entry of N
	 * and extN agree; only the first D entries of each size array are compared.
	 */
	public static boolean checkCompatibility(Signal s1, Signal s2) {

		if (s1.D != s2.D)
			return false;

		if (s1.isReal != s2.isReal)
			return false;

		if (s1.length != s2.length)
			return false;

		if (s1.extLength != s2.extLength)
			return false;

		for (int d = 0; d < s1.D; d++)
			if (s1.N[d] != s2.N[d])
				return false;

		for (int d = 0; d < s1.D; d++)
			if (s1.extN[d] != s2.extN[d])
				return false;

		return true;
	}

	/**
	 * Writes one sample of a real signal at pos, wrapping each coordinate modulo N, so −1
	 * addresses the last sample along that axis. Returns false for complex signals or a wrong
	 * coordinate count.
	 */
	public static boolean setRealPixel(Signal s, int[] pos, float value) {
		if (s.isReal && pos.length == s.N.length) {
			int position = getPositionReal(pos, s);
			s.array[position] = value;
			return true;
		} else
			return false;
	}

	/**
	 * Returns 0 instead of failing for a complex signal or a wrong coordinate count, so a 0 result
	 * cannot be told apart from a stored zero.
	 */
	public static float getRealPixel(Signal s, int[] pos) {
		if (s.isReal && pos.length == s.N.length) {
			return s.array[getPositionReal(pos, s)];
		} else
			return 0;
	}

	/**
	 * Reads bin pos of the full spectrum from the stored Hermitian half into result[0] (real) and
	 * result[1] (imaginary); factor must hold the float strides from calculateFactors. Bins whose
	 * last coordinate lies in the stored half are read directly. The others are read at the
	 * negated coordinates with the imaginary part negated, using X(−k) = conj(X(k)).
	 */
	public static boolean getComplexPixel(Signal s, int[] pos, int[] factor, float[] result) {
		if ((s == null) || (pos == null) || (factor == null) || (result == null))
			return false;

		if (s.isReal || pos.length != s.D || factor.length != s.D || result.length < 2)
			return false;

		int[] coord = new int[pos.length];
		int offset, i, xDim;
		xDim = s.D - 1;
		offset = 0;
		boolean herm = false;

		for (i = 0; i < coord.length; i++)
			coord[i] = pos[i] % s.N[i];

		// Coordinates are brought into the range (−N, 0]: with N = 8, 3 becomes −5 and 5 becomes
		// −3.
		for (i = 0; i < coord.length; i++)
			if (coord[i] > 0)
				coord[i] = coord[i] - s.N[i];

		// The last-axis test picks the stored bins. With N = 8 and extN = 10, bin 3 gives −5 ≤ −5,
		// so every coordinate returns to pos mod N and is read directly. Bin 5 gives −3, so every
		// coordinate is negated, giving 3, and the conjugate is taken.
		if (coord[xDim] <= -s.extN[xDim] / 2) {
			for (i = 0; i < coord.length; i++)
				coord[i] = (coord[i] + s.N[i]) % s.N[i];
		} else {
			for (i = 0; i < coord.length; i++)
				coord[i] = -coord[i];

			herm = true;
		}

		// The last-axis index is doubled because each bin takes a real/imaginary float pair.
		coord[xDim] *= 2;

		for (i = 0; i < coord.length; i++)
			offset += (coord[i] * factor[i]);

		result[0] = s.array[offset];
		result[1] = (herm ? -1F : 1F) * s.array[offset + 1];
		return true;

	}

	/**
	 * Enlarges a real, origin-centred PSF to the sizes in dim while keeping its wrap-around
	 * layout: along each axis the first ceil(N/2) samples stay at the start and the rest move to
	 * the end. Returns false for complex signals, a dim of the wrong length, or any dim smaller
	 * than the current size. s's own fields are replaced, so other references to s see the new
	 * shape.
	 */
	public static boolean resizePSF(int[] dim, Signal s) {
		if (!s.isReal)
			return false;
		if (dim.length != s.N.length)
			return false;
		for (int i = 0; i < dim.length; i++)
			if (s.N[i] > dim[i])
				return false;

		// signalOld takes over s's old array and sizes, so the old samples stay reachable after s
		// receives the new ones.
		Signal signalOld = new Signal(s.N);
		signalOld.array = s.array;
		signalOld.N = s.N;
		signalOld.extN = s.extN;
		signalOld.length = s.length;
		signalOld.extLength = s.extLength;
		signalOld.isReal = true;
		signalOld.D = s.D;

		Signal dummySignal = new Signal(dim);
		s.array = dummySignal.array;
		s.N = dummySignal.N;
		s.extN = dummySignal.extN;
		s.length = dummySignal.length;
		s.extLength = dummySignal.extLength;
		s.isReal = true;
		s.D = dummySignal.D;
		dummySignal = null;

		// These are row-major float strides for both layouts, built from extN; for example extN =
		// {4, 10} gives {10, 1}.
		int[] factorOld = new int[dim.length];
		int[] factorNew = new int[dim.length];
		for (int i = 0; i < dim.length; i++) {
			factorOld[i] = 1;
			factorNew[i] = 1;
			for (int j = i + 1; j < dim.length; j++) {
				factorOld[i] *= signalOld.extN[j];
				factorNew[i] *= s.extN[j];
			}
		}

		resizePSFRecursive(signalOld, s, 0, 0, factorOld, factorNew, 0);

		return true;
	}

	/**
	 * Maps coordinates of a real signal to a flat index, wrapping each coordinate into [0, N) and
	 * using extN strides. With N = {4, 8}, extN = {4, 10} and pos {1, −1}, the index is 1·10 + 7·1
	 * = 17.
	 */
	private static int getPositionReal(int[] coord, Signal s) {
		int position = 0;
		int factor = 1;

		for (int i = 0; i < coord.length; i++) {
			int temp = coord[i];
			temp = temp % s.N[i];
			if (temp < 0)
				temp += s.N[i];

			factor = 1;
			for (int j = i + 1; j < coord.length; j++)
				factor *= s.extN[j];

			position += (temp * factor);
		}

		return position;
	}

	/**
	 * Works like getPositionReal but takes its strides from the caller; complex signals wrap
	 * modulo extN instead of N, because their last axis is counted in floats.
	 */
	private static int getPosition(int[] coord, int[] factor, Signal s) {
		int position = 0;

		for (int i = 0; i < coord.length; i++) {
			int temp = coord[i];
			if (s.isReal) {
				temp = temp % s.N[i];
				if (temp < 0)
					temp += s.N[i];
			}
			else {
				temp = temp % s.extN[i];
				if (temp < 0)
					temp += s.extN[i];
			}

			position += temp * factor[i];
		}

		return position;
	}

	/**
	 * Writes the signal through ImageJ as a TIFF (2D) or a TIFF stack (3D); signals with other
	 * dimensions are not saved. path and filename are joined directly, so path needs its trailing
	 * separator, and mkdir creates only the last missing folder.
	 */
	public static void save(Signal s, String path, String filename) {
		ImagePlus imp = s.get_image("");
		FileSaver fs = new FileSaver(imp);
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdir();

		if (s.D == 2)
			fs.saveAsTiff(path + filename + ".tif");
		else if (s.D == 3)
			fs.saveAsTiffStack(path + filename + ".tif");

		fs = null;
		imp = null;
	}

	/**
	 * Replaces each value by its squared modulus; a complex signal keeps its complex layout with
	 * every imaginary part set to 0.
	 */
	public static void module2(Signal s) {
		if (s.isReal) {
			for (int i = 0; i < s.extLength; i++)
				s.array[i] = s.array[i] * s.array[i];
		} else {
			for (int i = 0; i < s.extLength / 2; i++) {
				s.array[2 * i] = s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
						* s.array[2 * i + 1];
				s.array[2 * i + 1] = 0;
			}
		}
	}

	/**
	 * Whether stored bin i of the spectrum s stands for itself alone in the full spectrum (real
	 * values from the fft of real signals are replicated, Hermitian redundancy). Column 0 has no
	 * twin, and neither has the last column when N is even (Nyquist): for N = 8 (extN 10) five
	 * bins are stored and bin 4 has no mirror, while for N = 7 (extN 8) four are stored and bins 1
	 * to 3 each stand for a twin. Every other bin counts twice.
	 */
	public static boolean isCountedOnce(Signal s, int i) {
		int lengthX = s.extN[s.D - 1] / 2;
		// i counts complex bins, so i % lengthX is the bin's column within a stored row.
		return (s.N[s.D - 1] % 2 == 0 && (i % lengthX) == lengthX - 1) || (i % lengthX) == 0;
	}

	/**
	 * For a real signal, sums the valid samples and skips row padding; for a complex spectrum,
	 * sums bin moduli over the full spectrum, weighting mirrored bins twice. The sum is kept in
	 * double, so long signals lose less precision than with sum.
	 */
	public static double sumDouble(Signal s) {
		double sum = 0;
		int lengthX, i, extendedLengthX;

		if (s.isReal) {
			lengthX = s.N[s.N.length - 1];
			extendedLengthX = s.extN[s.extN.length - 1];

			for (i = 0; i < s.extLength; i++)
				if ((i % extendedLengthX) < lengthX)
					sum += s.array[i];
		} else {							// real values from the fft of real signals are replicated (Hermitian redundancy) 
			for (i = 0; i < s.extLength / 2; i++) {
				if (isCountedOnce(s, i)) {
					sum += Math.sqrt((double) s.array[2 * i] * s.array[2 * i] + (double) s.array[2 * i + 1]
							* s.array[2 * i + 1]);
				} else
					sum += 2 * Math.sqrt((double) s.array[2 * i] * s.array[2 * i] + (double) s.array[2 * i + 1]
							* s.array[2 * i + 1]);
			}
		}

		return sum;
	}

	/**
	 * Float counterpart of sumDouble; its complex branch matches sumAbs, since moduli are never
	 * negative.
	 */
	public static float sum(Signal s) {
		float sum = 0;
		int lengthX, i, extendedLengthX;

		if (s.isReal) {
			lengthX = s.N[s.N.length - 1];
			extendedLengthX = s.extN[s.extN.length - 1];

			for (i = 0; i < s.extLength; i++)
				if ((i % extendedLengthX) < lengthX)
					sum += s.array[i];
		} else {
			for (i = 0; i < s.extLength / 2; i++) {
				if (isCountedOnce(s, i)) {
					sum += (float) Math.sqrt(s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
				} else
					sum += 2 * (float) Math.sqrt(s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
			}
		}

		return sum;
	}

	/**
	 * Sums the absolute values of a real signal's valid samples; the complex branch adds moduli
	 * just as sum does.
	 */
	public static float sumAbs(Signal s) {
		float sum = 0;
		int lengthX, i, extendedLengthX;

		if (s.isReal) {
			lengthX = s.N[s.N.length - 1];
			extendedLengthX = s.extN[s.extN.length - 1];

			for (i = 0; i < s.extLength; i++)
				if ((i % extendedLengthX) < lengthX)
					sum += Math.abs(s.array[i]);
		} else {							// real values from the fft of real signals are replicated (Hermitian redundancy) 
			for (i = 0; i < s.extLength / 2; i++) {
				if (isCountedOnce(s, i)) {
					sum += (float) Math.sqrt(s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
				} else
					sum += 2 * (float) Math.sqrt(s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
			}
		}

		return sum;
	}

	/**
	 * Returns the squared L2 norm, not its root: the sum of squares of the valid real samples, or
	 * of |X|² over the full Hermitian spectrum with mirrored bins counted twice.
	 */
	public static float norm2(Signal s) {
		float norm2 = 0;
		int extendedLengthX, lengthX, i;

		if (s.isReal) {
			extendedLengthX = s.extN[s.D - 1];
			lengthX = s.N[s.D - 1];
			
			for (i = 0; i < s.extLength; i++)
				if ((i % extendedLengthX) < lengthX)
					norm2 += s.array[i] * s.array[i];
			return norm2;
		} else {							// real values from the fft of real signals are replicated (Hermitian redundancy) 
			for (i = 0; i < s.extLength / 2; i++) {
				if (isCountedOnce(s, i)) {
					norm2 += (s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
				} else
					norm2 += 2 * (s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
			}
			return norm2;
		}
	}

	/**
	 * Returns the L1 norm of a real signal's valid samples, or −1 for a complex signal.
	 */
	public static float l1Norm(Signal s) {
		float norm = 0;
		int lengthX, i, extendedLengthX;

		if (s.isReal) {
			lengthX = s.N[s.D - 1];
			extendedLengthX = s.extN[s.D - 1];
			for (i = 0; i < s.extLength; i++)
				if ((i % extendedLengthX) < lengthX)
					norm += Math.abs(s.array[i]);
			return norm;
		}
		return -1;
	}

	/**
	 * Returns the squared L2 distance between two compatible signals, excluding padding in the
	 * real case and counting mirrored bins twice in the complex case. Returns −1 when
	 * checkCompatibility fails.
	 */
	public static float norm2Difference(Signal s1, Signal s2) {
		float temp;
		float result = 0;
		int lengthX, i, extendedLengthX;

		if (!checkCompatibility(s1, s2))
			return -1;

		if (s1.isReal) {
			lengthX = s1.N[s1.N.length - 1];
			extendedLengthX = s1.extN[s1.extN.length - 1];
			for (i = 0; i < s1.extLength; i++) {
				if ((i % extendedLengthX) < lengthX) {
					temp = s1.array[i] - s2.array[i];
					result += temp * temp;
				}
			}
			return result;
		} else {							// real values from the fft of real signals are replicated (Hermitian redundancy) 
			float temp1, temp2;
			for (i = 0; i < s1.extLength / 2; i++) {
				temp1 = s1.array[2 * i] - s2.array[2 * i];
				temp2 = s1.array[2 * i + 1] - s2.array[2 * i + 1];
				if (isCountedOnce(s1, i)) {
					result += temp1 * temp1 + temp2 * temp2;
				} else
					result += 2 * (temp1 * temp1 + temp2 * temp2);
			}
			return result;
		}
	}

	/**
	 * Computes the same distance as norm2Difference, with the differences and sums kept in double.
	 */
	public static double norm2DifferenceDouble(Signal s1, Signal s2) {
		double temp;
		double result = 0;
		int lengthX, i, extendedLengthX;

		if (!checkCompatibility(s1, s2))
			return -1;

		if (s1.isReal) {
			lengthX = s1.N[s1.N.length - 1];
			extendedLengthX = s1.extN[s1.extN.length - 1];

			for (i = 0; i < s1.extLength; i++) {
				if ((i % extendedLengthX) < lengthX) {
					temp = (double) s1.array[i] - s2.array[i];
					result += temp * temp;
				}
			}
			return result;
		} else {							// real values from the fft of real signals are replicated (Hermitian redundancy) 
			double temp1, temp2;
			for (i = 0; i < s1.extLength / 2; i++) {
				temp1 = (double) s1.array[2 * i] - s2.array[2 * i];
				temp2 = (double) s1.array[2 * i + 1] - s2.array[2 * i + 1];
				if (isCountedOnce(s1, i)) {
					result += temp1 * temp1 + temp2 * temp2;
				} else
					result += 2 * (temp1 * temp1 + temp2 * temp2);
			}
			return result;
		}
	}

	/**
	 * Returns the squared L2 distance between s and the constant c. In the complex branch the
	 * constant's transform is taken as c·length at bin 0 and zero elsewhere, so only bin 0 is
	 * shifted and every other bin adds its own |X|², twice when mirrored. That is why the loop
	 * starts at 1.
	 */
	public static float norm2Difference(Signal s, float c) {
		float result = 0;
		int lengthX, i, extendedLengthX;

		if (s.isReal) {
			lengthX = s.N[s.D - 1];
			extendedLengthX = s.extN[s.D - 1];

			for (i = 0; i < s.extLength; i++) {
				if ((i % extendedLengthX) < lengthX) {
					result += ((s.array[i] - c) * (s.array[i] - c));
				}
			}
			return result;
		} else {							// real values from the fft of real signals are replicated (Hermitian redundancy) 
			result = (s.array[0] - c * s.length) * (s.array[0] - c * s.length) + s.array[1]
					* s.array[1];

			for (i = 1; i < s.extLength / 2; i++) {
				if (isCountedOnce(s, i)) {
					result += s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1];
				} else
					result += 2 * (s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
							* s.array[2 * i + 1]);
			}
			return result;
		}
	}

	/**
	 * Returns the signal-to-error ratio in decibels, 10·log10(‖ref‖² / ‖approx − ref‖²), so a
	 * ratio of 100 gives 20. Incompatible signals make the distance −1 and the result NaN, and an
	 * exact match gives infinity.
	 */
	public static float calculateSER(Signal approx, Signal ref) {
		return (float)(10 * Math.log(norm2(ref) / norm2Difference(approx, ref)) / Math.log(10));
	}

	/**
	 * Copies the old samples into the new layout one axis at a time, adding strides to the offsets
	 * until the last axis, where two arraycopy calls move contiguous runs. When N = 5 grows to 8,
	 * half1 = 3, half2 = 2 and offset = 3, so old samples 0–2 go to 0–2 and old samples 3–4 go to
	 * 6–7.
	 */
	private static void resizePSFRecursive(Signal signalOld, Signal signalNew, int offsetOld,
			int offsetNew, int[] factorOld, int[] factorNew, int currentDim) {
		int nextDim = currentDim + 1;
		int offsetOldModified, offsetNewModified;
		int half1 = (signalOld.N[currentDim] + 1) / 2;
		int half2 = signalOld.N[currentDim] / 2;
		int offset = signalNew.N[currentDim] - signalOld.N[currentDim];

		if (currentDim < signalOld.N.length - 1) {
			/* prima metà: stessa posizione nel nuovo segnale */
			for (int i = 0; i < half1; i++) {
				offsetOldModified = offsetOld + factorOld[currentDim] * i;
				offsetNewModified = offsetNew + factorNew[currentDim] * i;
				resizePSFRecursive(signalOld, signalNew, offsetOldModified, offsetNewModified,
						factorOld, factorNew, nextDim);
			}
			/* seconda metà: spostata in fondo alla nuova dimensione */
			for (int i = half1; i < signalOld.N[currentDim]; i++) {
				offsetOldModified = offsetOld + factorOld[currentDim] * i;
				offsetNewModified = offsetNew + factorNew[currentDim] * (offset + i);
				resizePSFRecursive(signalOld, signalNew, offsetOldModified, offsetNewModified,
						factorOld, factorNew, nextDim);
			}

		} else {
			System.arraycopy(signalOld.array, offsetOld, signalNew.array, offsetNew, half1);
			System.arraycopy(signalOld.array, offsetOld + half1, signalNew.array,
					offsetNew + offset + half1, half2);
		}
	}

	/**
	 * Negates every imaginary part, the odd indices; real signals are left unchanged.
	 */
	public static void conjugate(Signal s) {
		if (!s.isReal) {
			for (int i = 1; i < s.extLength; i += 2)
				s.array[i] = -s.array[i];
		}
	}

	/**
	 * Scales every float, including imaginary parts and padding.
	 */
	public static void multiplyConstant(Signal s, float p) {
		for (int i = 0; i < s.extLength; i++)
			s.array[i] *= p;
	}

	/**
	 * Computes s1 − s2 in place over all floats after checkCompatibility.
	 */
	public static boolean subtract(Signal s1, Signal s2) {
		if (checkCompatibility(s1, s2)) {
			for (int i = 0; i < s1.extLength; i++)
				s1.array[i] -= s2.array[i];
			return true;
		} else
			return false;

	}

	/**
	 * Sets every float to c minus its value; on a complex signal imaginary parts become c − imag
	 * as well.
	 */
	public static void subtract(float c, Signal s) {
		for (int i = 0; i < s.extLength; i++)
			s.array[i] = c - s.array[i];
	}

	/**
	 * Fills a real signal with 1 and a complex one with 1 + 0i per bin, which leaves any signal
	 * unchanged under multiply.
	 */
	public static void identity(Signal s) {
		if (s.isReal) {
			for (int i = 0; i < s.extLength; i++)
				s.array[i] = 1;
		} else {
			for (int i = 0; i < s.extLength; i += 2) {
				s.array[i] = 1;
				s.array[i + 1] = 0;
			}
		}
	}

	/* Tale funzione restituisce la trasformata di Fourier del laplaciano (w_x^2 + w_y^2 [+ w_z^2]),
	 * replicando per simmetria i valori delle frequenze negative. La funzione e' scritta per sole
	 * immagini e volumi. */
	public static boolean laplacianApprox2D3D(Signal s) {
		// The signal is marked complex and overwritten, so the array must already have the complex
		// layout; only bins 0 to extN[D−1]/2−1 of each row are written.
		s.isReal = false;

		if (s.D == 2) {
			float fStepX = 2 * (float) Math.PI / s.N[1];
			float fStepY = 2 * (float) Math.PI / s.N[0];
			for (int y = 0; y < s.extN[0]; y++) {
				float wy = fStepY * y;
				int contribY = y * s.extN[1];
				for (int x = 0; x < s.extN[1] / 2; x++) {
					// Rows up to N[0]/2 get ω² directly, and later rows copy row N[0]−y, which has
					// the same |ω_y|. With N[0] = 8, rows 0–4 are computed, row 5 copies row 3 and
					// row 7 copies row 1.
					if (y < s.N[0] / 2 + 1) {
						float wx = fStepX * x;
						s.array[contribY + 2 * x] = wx * wx + wy * wy;
					} else
						s.array[contribY + 2 * x] = s.array[(s.N[0] - y) * s.extN[1] + 2 * x];

					s.array[contribY + 2 * x + 1] = 0;
				}
			}
			return true;
		} else if (s.D == 3) {
			float fStepX = 2 * (float) Math.PI / s.N[2];
			float fStepY = 2 * (float) Math.PI / s.N[1];
			float fStepZ = 2 * (float) Math.PI / s.N[0];
			int sliceArea = s.extN[1] * s.extN[2];
			for (int z = 0; z < s.extN[0]; z++) {
				float wz = fStepZ * z;
				int contribZ = sliceArea * z;
				for (int y = 0; y < s.extN[1]; y++) {
					float wy = fStepY * y;
					int contribYZ = y * s.extN[2] + contribZ;
					for (int x = 0; x < s.extN[2] / 2; x++) {
						// Each of the four branches mirrors whichever of z and y is past the half,
						// so every value equals the one at the matching non-negative frequencies.
						if (z < s.N[0] / 2 + 1 && y < s.N[1] / 2 + 1) {
							float wx = fStepX * x;
							s.array[contribYZ + 2 * x] = wx * wx + wy * wy + wz * wz;
						}
						else if (z < s.N[0] / 2 + 1 && y >= s.N[1] / 2 + 1)
							s.array[contribYZ + 2 * x] = s.array[z*sliceArea + 
							                                     (s.N[1] - y) * s.extN[2] 
							                                                           + 2 * x];
						else if (z >= s.N[0] / 2 + 1 && y < s.N[1] / 2 + 1)
							s.array[contribYZ + 2 * x] = s.array[(s.N[0] - z) * sliceArea + 
							                                     y * s.extN[2]
							                                                           + 2 * x];
						else
							s.array[contribYZ + 2 * x] = s.array[(s.N[0] - z) * sliceArea + 
							                                     (s.N[1]- y) * s.extN[2]
							                                                           + 2 * x];
						s.array[contribYZ + 2 * x + 1] = 0;
					}
				}
			}
			return true;
		} else
			return false;
	}

	/* Tale funzione restituisce la trasformata discreta di Fourier del laplaciano con
	 * approssimazione alle differenze finite del secondo ordine. La funzione e' scritta per sole
	 * immagini e volumi.
	 */
	public static boolean laplacian2D3D(Signal s) {
		// Writes the DFT of the second-order finite-difference Laplacian stencil, 2cos ωx + 2cos
		// ωy − 4 (or −6 with three axes), as real bin values. The value is 0 at bin 0 and negative
		// elsewhere: for N = 4 along x and y = 0, bin x = 2 gives 2cos π + 2 − 4 = −4. No
		// mirroring is needed because cosine is even.
		s.isReal = false;

		if (s.D == 2) {
			float fStepX = 2 * (float) Math.PI / s.N[1];
			float fStepY = 2 * (float) Math.PI / s.N[0];
			for (int y = 0; y < s.extN[0]; y++) {
				float contribY = 2 * (float) Math.cos(fStepY * y);
				int offsetY = y * s.extN[1];
				for (int x = 0; x < s.extN[1] / 2; x++) {
					s.array[offsetY + 2 * x] = 2 * (float) Math.cos(fStepX * x) + contribY - 4;
					s.array[offsetY + 2 * x + 1] = 0;
				}
			}
			return true;
		} else if (s.D == 3) {
			float fStepX = 2 * (float) Math.PI / s.N[2];
			float fStepY = 2 * (float) Math.PI / s.N[1];
			float fStepZ = 2 * (float) Math.PI / s.N[0];
			int sliceArea = s.extN[1] * s.extN[2];
			for (int z = 0; z < s.extN[0]; z++) {
				float contribZ = 2 * (float) Math.cos(fStepZ * z);
				int offsetZ = sliceArea * z;
				for (int y = 0; y < s.extN[1]; y++) {
					float contribYZ = 2 * (float) Math.cos(fStepY * y) + contribZ;
					int offsetYZ = y * s.extN[2] + offsetZ;
					for (int x = 0; x < s.extN[2] / 2; x++) {
						s.array[offsetYZ + 2 * x] = 2 * (float) Math.cos(fStepX * x)
								+ contribYZ - 6;
						s.array[offsetYZ + 2 * x + 1] = 0;
					}
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Adds λ·L² to the real part of each bin, where L is the stencil response from laplacian2D3D,
	 * and leaves imaginary parts untouched. The 3D branch negates every term, which does not
	 * change the square. With L = −4 and λ = 0.1, the bin gains 1.6. Null or real signals are left
	 * unchanged.
	 */
	public static void addLaplacianSquare2D3D(Signal s, float lambda) {
		if ((s == null) || (s.isReal == true))
			return;

		if (s.D == 2) {
			float fStepX = 2 * (float) Math.PI / s.N[1];
			float fStepY = 2 * (float) Math.PI / s.N[0];
			for (int y = 0; y < s.extN[0]; y++) {
				float contribY = 2 * (float) Math.cos(fStepY * y);
				int offsetY = y * s.extN[1];
				for (int x = 0; x < s.extN[1] / 2; x++) {
					s.array[offsetY + 2 * x] += lambda
							* (float) Math.pow(2 * Math.cos(fStepX * x) + contribY - 4, 2);
				}
			}
			return;
		} else if (s.D == 3) {
			float fStepX = 2 * (float) Math.PI / s.N[2];
			float fStepY = 2 * (float) Math.PI / s.N[1];
			float fStepZ = 2 * (float) Math.PI / s.N[0];
			int sliceArea = s.extN[1] * s.extN[2];
			for (int z = 0; z < s.extN[0]; z++) {
				float contribZ = -2 * (float) Math.cos(fStepZ * z);
				int offsetZ = sliceArea * z;
				for (int y = 0; y < s.extN[1]; y++) {
					float contribYZ = -2 * (float) Math.cos(fStepY * y) + contribZ;
					int offsetYZ = y * s.extN[2] + offsetZ;
					for (int x = 0; x < s.extN[2] / 2; x++) {
						s.array[offsetYZ + 2 * x] += lambda
								* (float) Math.pow(-2 * (float) Math.cos(fStepX * x) + contribYZ + 6, 2);
					}
				}
			}
			return;
		} else
			return;
	}

	/**
	 * Multiplies both parts of each bin by the real stencil response L, which applies the discrete
	 * Laplacian in the frequency domain; null or real signals are left unchanged.
	 */
	public static void multiplyWithLaplacian2D3D(Signal s) {
		if ((s == null) || (s.isReal == true))
			return;

		if (s.D == 2) {
			float fStepX = 2 * (float) Math.PI / s.N[1];
			float fStepY = 2 * (float) Math.PI / s.N[0];
			for (int y = 0; y < s.extN[0]; y++) {
				float contribY = 2 * (float) Math.cos(fStepY * y);
				int offsetY = y * s.extN[1];
				for (int x = 0; x < s.extN[1] / 2; x++) {
					float factor = 2 * (float) Math.cos(fStepX * x) + contribY - 4;
					s.array[offsetY + 2 * x] *= factor;
					s.array[offsetY + 2 * x + 1] *= factor;
				}
			}
			return;
		} else if (s.D == 3) {
			float fStepX = 2 * (float) Math.PI / s.N[2];
			float fStepY = 2 * (float) Math.PI / s.N[1];
			float fStepZ = 2 * (float) Math.PI / s.N[0];
			int sliceArea = s.extN[1] * s.extN[2];
			for (int z = 0; z < s.extN[0]; z++) {
				float contribZ = 2 * (float) Math.cos(fStepZ * z);
				int offsetZ = sliceArea * z;
				for (int y = 0; y < s.extN[1]; y++) {
					float contribYZ = 2 * (float) Math.cos(fStepY * y) + contribZ;
					int offsetYZ = y * s.extN[2] + offsetZ;
					for (int x = 0; x < s.extN[2] / 2; x++) {
						float factor = 2 * (float) Math.cos(fStepX * x) + contribYZ - 6;
						s.array[offsetYZ + 2 * x] *= factor;
						s.array[offsetYZ + 2 * x + 1] *= factor;
					}
				}
			}
			return;
		} else
			return;
	}

	/**
	 * Raises every float below min to min and reports whether any was changed; minConstraint uses
	 * this flag to skip a forward transform.
	 */
	public static boolean clipBelow(Signal s, float min) {
		boolean changed;
		changed = false;
		for (int i = 0; i < s.extLength; i += 1)
			if (s.array[i] < min) {
				s.array[i] = min;
				changed = true;
			}
		return changed;
	}

	/**
	 * Zeroes values strictly between the two limits, across all floats; with limits (−t, t) this
	 * is a hard threshold.
	 */
	public static void threshold(Signal s, float inferiorLimit, float superiorLimit) {
		if (s == null)
			return;
		for (int i = 0; i < s.extLength; i += 1)
			if (s.array[i] > inferiorLimit && s.array[i] < superiorLimit)
				s.array[i] = 0;

		return;
	}

	/**
	 * Shrinks each float toward 0 by |theta| and zeroes those within that distance: with theta 1,
	 * 2.5 becomes 1.5, −3 becomes −2 and 0.4 becomes 0.
	 */
	public static void softThreshold(Signal s, float theta) {
		if (s == null)
			return;
		theta = Math.abs(theta);
		for (int i = 0; i < s.extLength; i += 1) {
			if (s.array[i] > theta)
				s.array[i] = s.array[i] - theta;
			else if (s.array[i] < -theta)
				s.array[i] = s.array[i] + theta;
			else
				s.array[i] = 0;
		}

		return;
	}

	/**
	 * Makes s1 share s2's array and size arrays by reference without copying data, so later writes
	 * through either signal are seen by both.
	 */
	public static void transfer(Signal s1, Signal s2) {
		if ((s1 == null) || (s2 == null))
			return;

		s1.D = s2.D;
		s1.isReal = s2.isReal;
		s1.array = s2.array;
		s1.N = s2.N;
		s1.extN = s2.extN;
		s1.length = s2.length;
		s1.extLength = s2.extLength;
	}

	/**
	 * s1 takes s2's domain flag first so the check compares only sizes, and the data are then
	 * copied float by float. When the sizes differ, false is returned, but s1's isReal has already
	 * been changed.
	 */
	public static boolean copy(Signal s1, Signal s2) {
		if ((s1 == null) || (s2 == null))
			return false;

		s1.isReal = s2.isReal;
		if (!checkCompatibility(s1, s2))
			return false;

		for (int i = 0; i < s1.extLength; i++)
			s1.array[i] = s2.array[i];

		return true;
	}

	/**
	 * Clips the signal to non-negative values in the spatial domain. For spectra without
	 * saveMemory, a clone is inverse-transformed, and s is replaced by it and forward-transformed
	 * only when clipping changed something, so a signal that is already non-negative keeps its
	 * spectrum untouched. With saveMemory the round trip is done on s itself every time, and real
	 * signals are clipped directly.
	 */
	public static void minConstraint(Signal s, float min, boolean saveMemory, ToolboxFourier sFft) {
		if (!s.isReal && !saveMemory) {
			Signal newS = (Signal) s.clone();
			sFft.inverseDFT(newS);
			if (clipBelow(newS, 0)) {
				transfer(s, newS);
				newS = null;
				sFft.forwardDFT(s);
			}
		} else if (!s.isReal && saveMemory) {
			sFft.inverseDFT(s);
			clipBelow(s, 0);
			sFft.forwardDFT(s);
		} else if (s.isReal)
			clipBelow(s, 0);
	}

	/**
	 * Adds real, and imag for spectra, to every bin, so on a spectrum all bins change and not only
	 * bin 0.
	 */
	public static void addConstant(Signal s, float real, float imag) {
		if (s.isReal)
			for (int i = 0; i < s.extLength; i++)
				s.array[i] += real;
		else
			for (int i = 0; i < s.extLength; i += 2) {
				s.array[i] += real;
				s.array[i + 1] += imag;
			}
	}

	/**
	 * Returns the smallest valid sample of a real signal, or the smallest modulus of a complex
	 * one, comparing squared moduli and taking one root at the end. The start value 1e20 is
	 * returned when nothing is smaller.
	 */
	public static float minimum(Signal s) {
		float min = 1e20F, temp;
		int lengthX, eLengthX;

		if (s.isReal) {
			lengthX = s.N[s.D - 1];
			eLengthX = s.extN[s.D - 1];
			for (int i = 0; i < s.extLength; i++)
				if (i % eLengthX < lengthX)
					if (s.array[i] < min)
						min = s.array[i];

			return min;
		} else {
			for (int i = 0; i < s.extLength; i += 2) {
				temp = s.array[i] * s.array[i] + s.array[i + 1] * s.array[i + 1];
				if (temp < min)
					min = temp;
			}
			return (float) Math.sqrt(min);
		}
	}

	/**
	 * Counterpart of minimum that returns the largest valid sample or bin modulus; −1e20 is
	 * returned when nothing is larger.
	 */
	public static float maximum(Signal s) {
		float max = -1e20F, temp;
		int lengthX, eLengthX;

		if (s.isReal) {
			lengthX = s.N[s.D - 1];
			eLengthX = s.extN[s.D - 1];
			for (int i = 0; i < s.extLength; i++)
				if (i % eLengthX < lengthX)
					if (s.array[i] > max)
						max = s.array[i];

			return max;
		} else {
			for (int i = 0; i < s.extLength; i += 2) {
				temp = s.array[i] * s.array[i] + s.array[i + 1] * s.array[i + 1];
				if (temp > max)
					max = temp;
			}					// si confronta il quadrato del modulo per risparmiare
			return (float) Math.sqrt(max);
		}
	}

	/**
	 * Raises each value to a real power; complex bins use the polar form |z|^p·e^{ipθ}, with θ
	 * from atan2, which gives the principal branch.
	 */
	public static void pow(Signal s, float power) {
		if (s.isReal) {
			for (int i = 0; i < s.extLength; i += 1)
				s.array[i] = (float) Math.pow(s.array[i], power);
		} else {
			float module, phase;
			for (int i = 0; i < s.extLength; i += 2) {
				module = (float) Math.pow(Math.sqrt(s.array[i] * s.array[i] + s.array[i + 1]
						* s.array[i + 1]), power);
				phase = power * (float) Math.atan2(s.array[i + 1], s.array[i]);
				s.array[i] = (float) Math.cos(phase) * module;
				s.array[i + 1] = (float) Math.sin(phase) * module;
			}
		}
	}

	/**
	 * Raises values to an integer power by multiplying each one by itself power − 1 times, so a
	 * power of 1 or less leaves the data unchanged. The complex loop keeps the original bin in
	 * tempReal and tempImag and saves the running real part in temp.
	 */
	public static void pow(Signal s, int power) {
		if (s.isReal) {
			for (int i = 0; i < s.extLength; i += 1) {
				float temp = s.array[i];
				for (int j = 0; j < power - 1; j++)
					s.array[i] *= temp;
			}
		} else {
			float temp;
			float tempReal, tempImag;
			for (int i = 0; i < s.extLength; i += 2) {
				tempReal = s.array[i];
				tempImag = s.array[i + 1];
				for (int j = 0; j < power - 1; j++) {
					temp = s.array[i];
					s.array[i] = s.array[i] * tempReal - s.array[i + 1] * tempImag;
					s.array[i + 1] = s.array[i + 1] * tempReal + temp * tempImag;
				}
			}
		}
	}

	/**
	 * Circularly shifts a real signal by shift[i] along each axis i, one axis after another;
	 * returns false for complex signals or a shift array of the wrong length.
	 */
	public static boolean fftShift(Signal s, int[] shift) {
		if (s.D != shift.length)
			return false;

		if (!s.isReal)
			return false;

		for (int i = 0; i < shift.length; i++) {
			fftShift1D(s, i, shift[i]);
		}
		return true;
	}

	/**
	 * Visits every line along dimension through recursiveFftShift1D; complex signals and
	 * out-of-range dimensions are ignored.
	 */
	public static void fftShift1D(Signal s, int dimension, int shift) {
		if (dimension >= s.D || !s.isReal)
			return;

		int[] coord;
		coord = new int[s.D];

		recursiveFftShift1D(s, dimension, shift, 0, coord);
	}

	/**
	 * The recursion fixes each axis other than dimension in coord. Once all are fixed, the line is
	 * copied out and written back at i + shift, which getPositionReal wraps. With N = 4 and shift
	 * 1, samples 0, 1, 2, 3 land at 1, 2, 3, 0; negative shifts wrap the other way.
	 */
	private static void recursiveFftShift1D(Signal s, int dimension, int shift,
			int currentDimension, int[] coord) {

		int newDimension;

		if ((currentDimension > s.D) || (currentDimension < 0))
			return;

		if (currentDimension == dimension) {
			currentDimension++;
			recursiveFftShift1D(s, dimension, shift, currentDimension, coord);
		} else if (currentDimension == s.D) {
			float[] copy = new float[s.N[dimension]];
			for (int i = 0; i < s.N[dimension]; i++) {
				coord[dimension] = i;
				copy[i] = s.array[getPositionReal(coord, s)];
			}
			for (int i = 0; i < s.N[dimension]; i++) {
				coord[dimension] = i + shift;
				s.array[getPositionReal(coord, s)] = copy[i];
			}
			return;
		} else {
			newDimension = currentDimension + 1;
			for (int i = 0; i < s.N[currentDimension]; i++) {
				coord[currentDimension] = i;
				recursiveFftShift1D(s, dimension, shift, newDimension, coord);
			}
			return;
		}
	}

	/**
	 * Tapers each axis of the signal near both ends over a fraction p of its length; a p outside
	 * [0, 0.5] leaves the signal unchanged.
	 */
	public static void weightBorder(Signal s, float p, int function) {
		if (p > (float) 0.5)
			return;

		if (p < 0)
			return;

		for (int i = 0; i < s.D; i++) {
			weightBorder1D(s, i, p, function);
		}
	}

	/**
	 * function selects the window: 0 zeroes the border, 1 applies a raised-cosine ramp, and 2
	 * zeroes the outer half of the border and ramps the inner half. The strides come from
	 * calculateFactors.
	 */
	public static void weightBorder1D(Signal s, int dimension, float p, int function) {
		if (dimension >= s.D || dimension < 0)
			return;

		int[] factor = new int[s.D];
		calculateFactors(s, factor);

		recursiveWeightBorder1D(s, dimension, p, 0, 0, factor, function);
	}

	private static void recursiveWeightBorder1D(Signal s, int dimension, float p,
			int currentDimension, int offset, int[] factor, int function) {
		int newDimension;
		int newOffset;

		if ((currentDimension > s.D) || (currentDimension < 0))
			return;

		if (currentDimension == dimension) {
			currentDimension++;
			recursiveWeightBorder1D(s, dimension, p, currentDimension, offset, factor, function);
		} else if (currentDimension == s.D) {
			// With N = 100 and p = 0.1, border1 = 10 and border2 = 90, so samples 0–9 and 90–99
			// are weighted. Borders of width 0 or 1 are skipped because the ramp divides by
			// border1 − 1.
			int border1 = (int) (s.N[dimension] * p);
			int border2 = s.N[dimension] - border1;
			if (border1 <= 1)
				return;
			
			for (int i = 0; i < s.N[dimension]; i++) {
				if (i < border1) {
					newOffset = offset + i * factor[dimension];
					switch (function) {
					case 0:
						s.array[newOffset] = 0;
						break;
					case 1:
						// The left ramp rises from 0 at i = 0 to 1 at i = border1 − 1, and the
						// right ramp falls from 1 at border2 to 0 at N − 1.
						s.array[newOffset] = (float) (s.array[newOffset] * (0.5 * (1 - Math.cos(Math.PI
								* i / (border1 - 1)))));
						break;
					case 2:
						if (border1 <= 3)
							break;
						// For function 2 with border1 = 10, samples 0–4 become 0 and samples 5–9
						// ramp from 0 to 1; on the right, 90–94 ramp from 1 to 0 and 95–99 become
						// 0.
						if (i < border1 / 2)
							s.array[newOffset] = 0;
						else
							s.array[newOffset] = (float) (s.array[newOffset] * (0.5 * (1 - Math.cos(Math.PI
									* (i - border1 / 2)
									/ (border1 - 1 - border1 / 2)))));
						break;
					// An unknown function value returns at the line's first border sample, so that
					// line is left unweighted while the recursion moves on to the other lines.
					default:
						return;
					}
				}
				if (i >= border2) {
					newOffset = offset + i * factor[dimension];
					switch (function) {
					case 0:
						s.array[newOffset] = 0;
						break;
					case 1:
						s.array[newOffset] = (float) (s.array[newOffset] * (0.5 * (1 + Math.cos(Math.PI
								* (i - border2) / (s.N[dimension] - border2 - 1)))));
						break;
					case 2:
						if (border1 <= 3)
							break;
						int border3 = border2 + border1 / 2;
						if (i < border3)
							s.array[newOffset] = (float) (s.array[newOffset] * (0.5 * (1 + Math.cos(Math.PI
									* (i - border2) / (border3 - border2 - 1)))));
						else
							s.array[newOffset] = 0;
						break;
					default:
						return;
					}
				}
			}
			return;
		} else {
			newDimension = currentDimension + 1;
			for (int i = 0; i < s.N[currentDimension]; i++) {
				newOffset = offset + i * factor[currentDimension];
				recursiveWeightBorder1D(s, dimension, p, newDimension, newOffset, factor, function);
			}
			return;
		}
	}

	/**
	 * Builds row-major float strides from extN: factor[i] is the product of extN over the later
	 * axes, so extN = {4, 6, 10} gives {60, 10, 1}. Nothing is written when factor has the wrong
	 * length.
	 */
	public static void calculateFactors(Signal s, int[] factor) {
		if (s.D != factor.length)
			return;
		for (int i = 0; i < s.D; i++) {
			factor[i] = 1;
			for (int j = i + 1; j < s.D; j++)
				factor[i] *= s.extN[j];
		}
	}

	/**
	 * Reads length floats starting at pos and stepping by the stride of dimension. getPosition
	 * wraps pos, but the steps are not wrapped, so length must fit within the axis. For a complex
	 * signal the last axis is addressed in floats.
	 */
	public static boolean getLine(Signal s, int dimension, int[] pos, float[] line, int length) {
		if ((s == null) || (pos == null) || (dimension < 0) || (dimension >= s.D)
				|| (pos.length != s.D))
			return false;

		if ((line == null) || (line.length < length))
			return false;

		int[] factor = new int[s.D];
		calculateFactors(s, factor);
		int offset = getPosition(pos, factor, s);

		for (int i = 0; i < length; i++)
			line[i] = s.array[offset + i * factor[dimension]];

		return true;
	}

	/**
	 * Writes line back along dimension, the reverse of getLine, wrapping pos in the same way.
	 */
	public static boolean putLine(Signal s, int dimension, int[] pos, float[] line, int length) {
		if ((s == null) || (pos == null) || (line == null) || (dimension < 0)
				|| (dimension >= s.D) || (pos.length != s.D) || (line.length < length))
			return false;

		int[] factor = new int[s.D];
		calculateFactors(s, factor);
		int offset = getPosition(pos, factor, s);

		for (int i = 0; i < length; i++)
			s.array[offset + i * factor[dimension]] = line[i];

		return true;
	}

	/* Must have a 3D as the base signal and a 2D as the slice. */
	public static boolean getSlice(Signal s, int z, Signal slice) {
		if ((s == null) || (slice == null))
			return false;

		if (s.D != 3 || slice.D != 2)
			return false;

		if (z < 0 || z >= s.N[0])
			return false;

		if (slice.N[0] != s.N[1] || slice.N[1] != s.N[2])
			return false;

		int[] factor = new int[3];
		int[] pos = new int[3];
		pos[0] = z;
		pos[1] = 0;
		pos[2] = 0;

		calculateFactors(s, factor);
		int offset = getPosition(pos, factor, s);
		// Copies slice.extLength floats starting at plane z, so the slice's extN must match the
		// volume's last two extN for the plane to line up, although only N is checked. The slice
		// takes the volume's domain flag.
		System.arraycopy(s.array, offset, slice.array, 0, slice.extLength);
		slice.isReal = s.isReal;
		return true;
	}

	/* Must have a 3D as the base signal and a 2D as the slice. */
	public static boolean putSlice(Signal s, int z, Signal slice) {
		if ((s == null) || (slice == null))
			return false;

		if (s.D != 3 || slice.D != 2)
			return false;

		if (z < 0 || z >= s.N[0])
			return false;

		if (slice.N[0] != s.N[1] || slice.N[1] != s.N[2])
			return false;

		// Unlike getSlice, putSlice requires both signals to be in the same domain before copying
		// the plane back at z.
		if (s.isReal != slice.isReal)
			return false;

		int[] factor = new int[3];
		int[] pos = new int[3];
		pos[0] = z;
		pos[1] = 0;
		pos[2] = 0;

		calculateFactors(s, factor);
		int offset = getPosition(pos, factor, s);
		System.arraycopy(slice.array, 0, s.array, offset, slice.extLength);
		return true;
	}

	/**
	 * Packs separate real and imaginary arrays into alternating floats. With useHermSym, output
	 * holds only the first n/2 + 1 bins, where n = real.length: 5 bins in 10 floats for n = 8.
	 * Otherwise it holds all n bins.
	 */
	static boolean interlace(float[] output, float[] real, float[] imag, boolean useHermSym) {
		if ((real == null) || (imag == null) || (real.length != imag.length))
			return false;

		if (useHermSym && (2 * (real.length / 2 + 1) != output.length))
			return false;

		if (!useHermSym && (2 * real.length != output.length))
			return false;

		for (int i = 0; i < output.length; i += 2) {
			output[i] = real[i / 2];
			output[i + 1] = imag[i / 2];
		}
		return true;
	}

	/**
	 * Splits alternating floats into real and imaginary arrays. With useHermSym, the bins after
	 * the stored ones are rebuilt as conjugates: for 8-bin arrays filled from 10 floats, bins 5, 6
	 * and 7 come from 3, 2 and 1 with negated imaginary parts.
	 */
	static boolean deinterlace(float[] input, float[] real, float[] imag, boolean useHermSym) {
		if ((real == null) || (imag == null) || (input == null))
			return false;

		if (2 * real.length < input.length)
			return false;

		if (2 * imag.length < input.length)
			return false;

		for (int i = 0; i < input.length / 2; i++) {
			real[i] = input[2 * i];
			imag[i] = input[2 * i + 1];
		}

		if (useHermSym) {
			for (int i = input.length / 2; i < real.length; i++) {
				real[i] = real[real.length - i];
				imag[i] = -imag[real.length - i];
			}
			return true;
		}
		return true;
	}

	/**
	 * Extracts one line of a complex signal along the last axis into separate real and imaginary
	 * arrays. pos[D−1] is a float index and must be even, so the line starts on a real part.
	 */
	static boolean getDeinterlacedLine(Signal s, int[] pos, float[] real, float[] imag, int length,
			boolean useHermSym) {
		if ((s == null) || (pos == null) || (real == null) || (imag == null))
			return false;

		if (s.isReal)
			return false;

		if (length > real.length || length > imag.length)
			return false;

		if (pos.length != s.D)
			return false;

		if (pos[s.D - 1] % 2 != 0)
			return false;

		int[] coord, factor;
		coord = new int[pos.length];

		int offset;
		int xDim = s.D - 1;

		// With useHermSym the line is extended to the full spectrum: bins stored from pos onward
		// are copied directly, and the rest come from getComplexPixel by conjugate symmetry. For
		// pos = 0, N = 8 and extN = 10, bins 0–4 are copied and bins 5–7 are mirrored.
		if (useHermSym) {
			if (length > s.N[xDim])
				return false;

			for (int i = 0; i < coord.length; i++)
				coord[i] = pos[i];

			factor = new int[s.D];
			calculateFactors(s, factor);
			offset = getPosition(coord, factor, s);

			for (int i = 0; i < (s.extN[xDim] - coord[xDim]) / 2 && i < length; i++) {
				real[i] = s.array[offset + 2 * i];
				imag[i] = s.array[offset + 2 * i + 1];
			}

			float[] result = new float[2];
			int offsetX = coord[xDim];
			coord[xDim] = s.extN[xDim] / 2;

			// coord now holds a bin index rather than a float index, as getComplexPixel expects,
			// and extN/2 is the first bin past the stored half.
			for (int i = (s.extN[xDim] - offsetX) / 2; i < length; i++) {
				getComplexPixel(s, coord, factor, result);
				real[i] = result[0];
				imag[i] = result[1];
				coord[xDim]++;
			}

			return true;
		} else {
			// Without symmetry, length floats are read from pos and split, giving length/2 bins.
			if (length > s.extN[xDim] / 2)
				return false;

			float[] line = new float[length];
			getLine(s, xDim, pos, line, length);
			deinterlace(line, real, imag, false);

			return true;
		}
	}

	/**
	 * Replaces each value by its reciprocal and zeroes those below threshold. Complex bins use 1/z
	 * = conj(z)/|z|², with the threshold applied to |z|. In the real branch negative values are
	 * zeroed as well.
	 */
	public static void inverseStable(Signal s, float threshold) {
		if (s.isReal) {
			for (int i = 0; i < s.extLength; i++)
				if (s.array[i] < threshold)
					s.array[i] = 0;
				else
					s.array[i] = 1 / s.array[i];
		} else {
			float module2;
			for (int i = 0; i < s.extLength / 2; i++) {
				module2 = s.array[2 * i] * s.array[2 * i] + s.array[2 * i + 1]
						* s.array[2 * i + 1];
				if (Math.sqrt(module2) < threshold) {
					s.array[2 * i] = 0;
					s.array[2 * i + 1] = 0;
				} else {
					s.array[2 * i] = s.array[2 * i] / module2;
					s.array[2 * i + 1] = -s.array[2 * i + 1] / module2;
				}
			}
		}
	}

	/**
	 * Returns the median absolute deviation of a real signal's valid samples, the median of |x −
	 * median(x)|. For {1, 2, 3, 4} the median is 2.5, the deviations are {1.5, 0.5, 0.5, 1.5}, and
	 * the result is 1.0. Returns 0 for null or complex signals.
	 */
	public static float mad(Signal s) {
		if (s == null || !s.isReal)
			return 0;
		// x is sized by s.length, so the padding filter below must yield exactly that many samples
		// for j to fill it.
		float x[] = new float[s.length];
		int j = 0;
		for (int i = 0; i < s.extLength; i++) {
			if (i % s.extN[s.D - 1] < s.N[s.D - 1]) {
				x[j] = s.array[i];
				j++;
			}
		}
		Arrays.sort(x);
		float medX, med;
		medX = (x.length % 2 == 0) ? (x[x.length / 2 - 1] + x[x.length / 2]) / 2 : x[x.length / 2];
		j = 0;
		for (int i = 0; i < s.extLength; i++) {
			if (i % s.extN[s.D - 1] < s.N[s.D - 1]) {
				x[j] = Math.abs(s.array[i] - medX);
				j++;
			}
		}
		Arrays.sort(x);
		med = (x.length % 2 == 0) ? (x[x.length / 2 - 1] + x[x.length / 2]) / 2 : x[x.length / 2];

		return med;
	}

	/**
	 * The input is cloned so the caller's signal is not transformed; a wavelet decomposition of
	 * the copy is passed to ToolboxWavelet.estimateSigma.
	 */
	public static float estimateSigma(Signal s, boolean useFftw, String wisdomFolder) {
		s = (Signal) s.clone();
		SignalWavelet wTransform = new SignalWavelet(s.N, 1);
		ToolboxWavelet wToolbox = new ToolboxWavelet(wTransform, 4,
				useFftw, wisdomFolder);
		wToolbox.transform(s, wTransform, 1);
		return wToolbox.estimateSigma(wTransform);
	}


	/**
	 * Replaces each float, padding included, by a Poisson draw whose mean is the current value;
	 * negative means become 0.
	 */
	public static void addNoisePoisson(Signal s) {
		Poisson poissrnd = new Poisson();
		float lambda;
		for (int i = 0; i < s.extLength; i++) {
			lambda = s.array[i];
			if (lambda < 0) {
				s.array[i] = 0;
			}
			else {
				s.array[i] = poissrnd.next(lambda);
			}
		}
	}

	/**
	 * Adds zero-mean Gaussian noise with standard deviation sigma to every float, using a new
	 * unseeded Random on each call.
	 */
	public static void addNoiseGaussian(Signal s, float sigma) {
		Random randn = new Random();

		for (int i = 0; i < s.extLength; i++)
			s.array[i] += sigma * (float) randn.nextGaussian();
	}

	/**
	 * Applies the circular central difference x[i+1] − x[i−1] along dim. Real signals are
	 * processed line by line with derivateLine, while spectra are multiplied by that stencil's
	 * response, i·2 sin ω, so both domains give the same result. Signals that are not 2D or 3D are
	 * left unchanged.
	 */
	public static void derivate1D(Signal s, int dim) {
		if (!s.isReal) {
			float imag, temp;
			if (s.D == 2) {
				float fStep = 2 * (float) Math.PI / s.N[dim];
				for (int y = 0; y < s.extN[0]; y++) {
					// Only the selected axis gets a non-zero sine term, and fStep uses that axis's
					// size. Since (a + bi)·(i·s) = −b·s + a·s·i, the real and imaginary parts are
					// swapped with the help of temp.
					float imagY = ((dim == 0) ? 2 : 0) * (float) Math.sin(fStep * y);
					int offset = y * s.extN[1];
					for (int x = 0; x < s.extN[1] / 2; x++) {
						imag = imagY + ((dim == 1) ? 2 : 0) * (float) Math.sin(fStep * x);
						temp = s.array[offset + 2 * x];
						s.array[offset + 2 * x] = -s.array[offset + 2 * x + 1] * imag;
						s.array[offset + 2 * x + 1] = temp * imag;
					}
				}
				return;
			} else if (s.D == 3) {
				float fStep = 2 * (float) Math.PI / s.N[dim];
				for (int z = 0; z < s.extN[0]; z++) {
					float imagZ = ((dim == 0) ? 2 : 0) * (float) Math.sin(fStep * z);
					int offsetZ = z * s.extN[1] * s.extN[2];
					for (int y = 0; y < s.extN[1]; y++) {
						float imagYZ = imagZ + ((dim == 1) ? 2 : 0) * (float) Math.sin(fStep * y);
						int offsetYZ = offsetZ + y * s.extN[2];
						for (int x = 0; x < s.extN[2] / 2; x++) {
							imag = imagYZ + ((dim == 2) ? 2 : 0) * (float) Math.sin(fStep * x);
							temp = s.array[offsetYZ + 2 * x];
							s.array[offsetYZ + 2 * x] = -s.array[offsetYZ + 2 * x + 1] * imag;
							s.array[offsetYZ + 2 * x + 1] = temp * imag;
						}
					}
				}
				return;
			}
		} else {
			// pos[dim] stays 0 so each line starts at its first sample while the other coordinates
			// are iterated; line is reused for every line.
			int[] pos = new int[s.D];
			float[] line = new float[s.N[dim]];

			/* setting the other array entries is useless */
			pos[dim] = 0;

			if (s.D == 2) {
				/* initializing the other array entries */
				int iteratedDim = (dim == 1) ? 0 : 1;
				for (int i = 0; i < s.N[iteratedDim]; i++) {
					pos[iteratedDim] = i;
					getLine(s, dim, pos, line, s.N[dim]);
					derivateLine(line);
					putLine(s, dim, pos, line, s.N[dim]);
				}
				return;
			}
			if (s.D == 3) {
				/* initializing the other array entries */
				int iteratedDim1, iteratedDim2;
				if (dim == 0) {
					iteratedDim1 = 1;
					iteratedDim2 = 2;
				}
				else if (dim == 1) {
					iteratedDim1 = 0;
					iteratedDim2 = 2;
				}
				else {
					iteratedDim1 = 0;
					iteratedDim2 = 1;
				}

				for (int i = 0; i < s.N[iteratedDim1]; i++) {
					pos[iteratedDim1] = i;
					for (int j = 0; j < s.N[iteratedDim2]; j++) {
						pos[iteratedDim2] = j;
						getLine(s, dim, pos, line, s.N[dim]);
						derivateLine(line);
						putLine(s, dim, pos, line, s.N[dim]);
					}
				}
				return;
			}
		}
	}

	/**
	 * Computes the circular central difference in place, saving the first and last original
	 * samples because they are overwritten before they are needed. [1, 4, 9, 16] becomes [4−16,
	 * 9−1, 16−4, 1−9] = [−12, 8, 12, −8].
	 */
	private static void derivateLine(float[] line) {
		float firstPixel = line[0];
		float precedingPixel = line[line.length - 1];

		for (int i = 0; i < line.length - 1; i++) {
			float temp = line[i];
			line[i] = - precedingPixel + line[i+1];
			precedingPixel = temp;
		}

		line[line.length - 1] = - precedingPixel + firstPixel;
	}

	/**
	 * Fills a real signal with a sampled Gaussian of standard deviation sigma centred on sample 0,
	 * wrapping negative coordinates to the end of each axis to form an origin-centred kernel. The
	 * values carry the continuous 2D or 3D normalisation factor, and row padding is not written.
	 */
	public static boolean gaussian2D3D(Signal s, float sigma) {
		s.isReal = true;

		int factor[] = new int[s.D];
		int pos[] = new int[s.D];
		calculateFactors(s, factor);

		if (s.D == 2) {
			// Coordinates run from −N/2 to N − N/2 − 1: for N = 4 they run from −2 to 1, with −2
			// and −1 stored at indices 2 and 3.
			for (int y = -s.N[0] / 2; y < s.N[0] - s.N[0] / 2; y++) {
				pos[0] = y;
				float contribY = (float) (Math.exp(-y * y / 2.0 / sigma / sigma) /
						(2 * Math.PI *sigma * sigma));
				for (int x = -s.N[1] / 2; x < s.N[1] - s.N[1] / 2; x++) {
					pos[1] = x;
					s.array[getPosition(pos, factor, s)] = (float) Math.exp(-x * x / 2.0 / sigma / sigma) *contribY;
				}
			}
			return true;
		} else if (s.D == 3) {
			for (int z = -s.N[0] / 2; z < s.N[0] - s.N[0] / 2; z++) {
				pos[0] = z;
				float contribZ = (float) (Math.exp(-z * z / 2.0 / sigma / sigma) /
						(2 * Math.PI * Math.sqrt(2 * Math.PI) *sigma * sigma * sigma));
				for (int y = -s.N[1] / 2; y < s.N[1] - s.N[1] / 2; y++) {
					pos[1] = y;
					float contribYZ = (float) Math.exp(-y * y / 2.0 / sigma / sigma) * contribZ;
					for (int x = -s.N[2] / 2; x < s.N[2] - s.N[2] / 2; x++) {
						pos[2] = x;
						s.array[getPosition(pos, factor, s)] = (float) Math.exp(-x * x / 2.0 / sigma / sigma) *
								contribYZ;
					}
				}
			}
			return true;
		}
		else
			return false;
	}
}
