package toolbox;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Complex 1D DFT of any length, in place on separate real and imaginary arrays. The work is
 * handed on to JTransforms. The forward transform is unscaled; the inverse is scaled by 1/n.
 */
public class FFT1D {

	private DoubleFFT_1D fft;
	/** Interleaved re,im pairs as JTransforms takes them. */
	private double[] buffer;

	public FFT1D(int n) {
		fft = new DoubleFFT_1D(n);
		buffer = new double[2 * n];
	}

	/**
	 * Forward DFT of the n values starting at offset.
	 */
	public void transform(double[] real, double[] imag, int n, int offset) {
		interleave(real, imag, n, offset);
		fft.complexForward(buffer);
		deinterleave(real, imag, n, offset);
	}

	/**
	 * Inverse DFT of the n values starting at offset, scaled by 1/n.
	 */
	public void inverse(double[] real, double[] imag, int n, int offset) {
		interleave(real, imag, n, offset);
		fft.complexInverse(buffer, true);
		deinterleave(real, imag, n, offset);
	}

	private void interleave(double[] real, double[] imag, int n, int offset) {
		for (int i = 0; i < n; i++) {
			buffer[2 * i] = real[offset + i];
			buffer[2 * i + 1] = imag[offset + i];
		}
	}

	private void deinterleave(double[] real, double[] imag, int n, int offset) {
		for (int i = 0; i < n; i++) {
			real[offset + i] = buffer[2 * i];
			imag[offset + i] = buffer[2 * i + 1];
		}
	}
}
