package toolbox;

import ij.ImagePlus;

/**
 * Orthonormal separable wavelet transform with periodic boundaries, computed in the Fourier
 * domain through ToolboxFourier. The families, by waveShape: 0 orthonormal fractional splines of
 * degree 1 (symmetric), 1 Haar, 2 Daubechies p=2, 3 Daubechies p=4, 4 Daubechies p=6.
 * Detail band m of a level is filtered by the highpass filter along the dimensions whose bit is
 * set in m+1 and by the lowpass filter along the others; band M-1 is the diagonal one.
 */
public class ToolboxWavelet {

	/** Lowpass taps of Haar and of Daubechies p=2, 4, 6, indexed by waveShape. */
	private static final double[][] TAPS = {
		null,
		{0.7071067811865476, 0.7071067811865476},
		{0.4829629131445341, 0.8365163037378079, 0.2241438680420134, -0.1294095225512604},
		{0.2303778133088964, 0.7148465705529154, 0.6308807679298587, -0.0279837694168599,
			-0.1870348117190931, 0.0308413818355607, 0.0328830116668852, -0.0105974017850690},
		{0.1115407433501095, 0.4946238903984533, 0.7511339080210959, 0.3152503517091982,
			-0.2262646939654400, -0.1297668675672625, 0.0975016055873225, 0.0275228655303053,
			-0.0315820393174862, 0.0005538422011614, 0.0047772575109455, -0.0010773010853085}
	};

	private int waveShape;

	/** Transforms for the input size (index 0) and for the bands of level j (index j+1). */
	private ToolboxFourier[] fourier;

	public ToolboxWavelet(SignalWavelet w, int waveShape, boolean useFFTW, String wisdomFileName) {
		this.waveShape = waveShape;
		fourier = new ToolboxFourier[w.J + 1];
		int[] n = w.N.clone();
		for (int j = 0; j <= w.J; j++) {
			fourier[j] = new ToolboxFourier(n, useFFTW, wisdomFileName);
			for (int d = 0; d < n.length; d++)
				n[d] /= 2;
		}
	}

	/**
	 * J levels of the transform of s, a signal or its spectrum; s may be changed. The detail bands
	 * and the low band of the last level are left in w in the spatial domain.
	 */
	public void transform(Signal s, SignalWavelet w, int J) {
		fourier[0].forwardDFT(s);
		Signal low = s;
		for (int j = 0; j < J; j++) {
			Signal[] bands = analysis(low);
			for (int m = 0; m < w.M; m++) {
				fourier[j + 1].inverseDFT(bands[m + 1]);
				ToolboxSignal.copy(w.w[j][m], bands[m + 1]);
			}
			low = bands[0];
		}
		fourier[J].inverseDFT(low);
		w.s = low;
		w.performedIterations = J;
	}

	/**
	 * Puts the spectrum of the reconstruction from w into s.
	 */
	public void transformInverse(SignalWavelet w, Signal s) {
		Signal low = (Signal) w.s.clone();
		fourier[w.performedIterations].forwardDFT(low);
		for (int j = w.performedIterations - 1; j >= 0; j--) {
			Signal[] bands = new Signal[w.M + 1];
			bands[0] = low;
			for (int m = 0; m < w.M; m++) {
				bands[m + 1] = (Signal) w.w[j][m].clone();
				fourier[j + 1].forwardDFT(bands[m + 1]);
			}
			low = synthesis(bands);
		}
		ToolboxSignal.copy(s, low);
	}

	/**
	 * Noise standard deviation from the finest diagonal band: its median absolute deviation over
	 * 0.6745.
	 */
	public float estimateSigma(SignalWavelet w) {
		return ToolboxSignal.mad(w.w[0][w.M - 1]) / 0.6745f;
	}

	/**
	 * The coefficients as a mosaic: the low band in the corner, the detail bands of each level
	 * beside it, a stack for 3D.
	 */
	public ImagePlus getImage(SignalWavelet w, String title) {
		Signal mosaic = new Signal(w.N);
		int[] offset = new int[w.N.length];
		place(mosaic, w.s, offset);
		for (int j = 0; j < w.performedIterations; j++)
			for (int m = 0; m < w.M; m++) {
				for (int d = 0; d < offset.length; d++)
					offset[d] = (((m + 1) >> (offset.length - 1 - d)) & 1) * w.w[j][m].N[d];
				place(mosaic, w.w[j][m], offset);
			}
		return mosaic.get_image(title);
	}

	/**
	 * Copies every band, the low band and the number of levels of src into dst.
	 */
	public static void copy(SignalWavelet dst, SignalWavelet src) {
		for (int j = 0; j < src.J; j++)
			for (int m = 0; m < src.M; m++)
				ToolboxSignal.copy(dst.w[j][m], src.w[j][m]);
		dst.s = (Signal) src.s.clone();
		dst.performedIterations = src.performedIterations;
	}

	/**
	 * Spectra of the low band (index 0) and of the detail bands of one level of the spectrum x:
	 * each band's filter conjugated, then down-sampled by folding the 2^D aliases.
	 */
	private Signal[] analysis(Signal x) {
		int D = x.D;
		int[] half = new int[D];
		for (int d = 0; d < D; d++)
			half[d] = x.N[d] / 2;
		Signal[] bands = new Signal[1 << D];
		for (int b = 0; b < bands.length; b++) {
			bands[b] = new Signal(half);
			bands[b].isReal = false;
		}
		double[][][] filters = filters(x.N);
		int[] q = new int[D];
		int[] k = new int[D];
		double[] value = new double[2];
		double[] filter = new double[2];
		for (int i = 0; i < bands[0].extLength / 2; i++) {
			position(bands[0], i, q);
			for (int e = 0; e < bands.length; e++) {
				for (int d = 0; d < D; d++)
					k[d] = q[d] + ((e >> (D - 1 - d)) & 1) * half[d];
				get(x, k, value);
				for (int b = 0; b < bands.length; b++) {
					response(filters, b, k, filter);
					bands[b].array[2 * i] += (filter[0] * value[0] + filter[1] * value[1]) / bands.length;
					bands[b].array[2 * i + 1] += (filter[0] * value[1] - filter[1] * value[0]) / bands.length;
				}
			}
		}
		return bands;
	}

	/**
	 * Spectrum of the next finer level: each band's spectrum up-sampled (repeated) and filtered.
	 */
	private Signal synthesis(Signal[] bands) {
		int D = bands[0].D;
		int[] n = new int[D];
		for (int d = 0; d < D; d++)
			n[d] = 2 * bands[0].N[d];
		Signal x = new Signal(n);
		x.isReal = false;
		double[][][] filters = filters(n);
		int[] k = new int[D];
		int[] q = new int[D];
		double[] value = new double[2];
		double[] filter = new double[2];
		for (int i = 0; i < x.extLength / 2; i++) {
			position(x, i, k);
			for (int d = 0; d < D; d++)
				q[d] = k[d] % bands[0].N[d];
			for (int b = 0; b < bands.length; b++) {
				get(bands[b], q, value);
				response(filters, b, k, filter);
				x.array[2 * i] += filter[0] * value[0] - filter[1] * value[1];
				x.array[2 * i + 1] += filter[0] * value[1] + filter[1] * value[0];
			}
		}
		return x;
	}

	/**
	 * Lowpass [0] and highpass [1] responses, as re,im pairs, at every frequency of each axis.
	 */
	private double[][][] filters(int[] n) {
		double[][][] filters = new double[n.length][2][];
		for (int d = 0; d < n.length; d++) {
			filters[d][0] = new double[2 * n[d]];
			filters[d][1] = new double[2 * n[d]];
			for (int k = 0; k < n[d]; k++) {
				double omega = 2 * Math.PI * k / n[d];
				double[] low = lowpass(omega);
				double[] alias = lowpass(omega + Math.PI);
				filters[d][0][2 * k] = low[0];
				filters[d][0][2 * k + 1] = low[1];
				// G(w) = exp(-iw) conj(H(w + pi))
				filters[d][1][2 * k] = Math.cos(omega) * alias[0] - Math.sin(omega) * alias[1];
				filters[d][1][2 * k + 1] = -Math.sin(omega) * alias[0] - Math.cos(omega) * alias[1];
			}
		}
		return filters;
	}

	/**
	 * Frequency response of the lowpass filter, normalized to sqrt(2) at 0.
	 */
	private double[] lowpass(double omega) {
		if (waveShape == 0) {
			// sqrt(2) cos^2(w/2) sqrt(A(w) / A(2w)), A(w) = (2 + cos w) / 3 the autocorrelation of
			// the linear B-spline
			double c = Math.cos(omega / 2);
			return new double[] {Math.sqrt(2) * c * c
					* Math.sqrt((2 + Math.cos(omega)) / (2 + Math.cos(2 * omega))), 0};
		}
		double[] response = new double[2];
		for (int t = 0; t < TAPS[waveShape].length; t++) {
			response[0] += TAPS[waveShape][t] * Math.cos(omega * t);
			response[1] -= TAPS[waveShape][t] * Math.sin(omega * t);
		}
		return response;
	}

	/**
	 * Product over the axes of the lowpass or highpass response, as bit d of band b selects.
	 */
	private static void response(double[][][] filters, int b, int[] k, double[] result) {
		int D = k.length;
		result[0] = 1;
		result[1] = 0;
		for (int d = 0; d < D; d++) {
			double[] f = filters[d][(b >> (D - 1 - d)) & 1];
			double re = result[0] * f[2 * k[d]] - result[1] * f[2 * k[d] + 1];
			result[1] = result[0] * f[2 * k[d] + 1] + result[1] * f[2 * k[d]];
			result[0] = re;
		}
	}

	/**
	 * Frequency indices of the i-th stored bin of a spectrum.
	 */
	private static void position(Signal s, int i, int[] k) {
		k[s.D - 1] = i % (s.extN[s.D - 1] / 2);
		i /= s.extN[s.D - 1] / 2;
		for (int d = s.D - 2; d >= 0; d--) {
			k[d] = i % s.extN[d];
			i /= s.extN[d];
		}
	}

	/**
	 * Value of a spectrum at any frequency, the bins not stored taken by Hermitian symmetry.
	 */
	private static void get(Signal s, int[] k, double[] value) {
		int D = s.D;
		boolean conjugate = k[D - 1] > s.N[D - 1] / 2;
		int index = 0;
		for (int d = 0; d < D; d++) {
			int kd = conjugate ? (s.N[d] - k[d]) % s.N[d] : k[d];
			index = index * (d == D - 1 ? s.extN[d] / 2 : s.extN[d]) + kd;
		}
		value[0] = s.array[2 * index];
		value[1] = conjugate ? -s.array[2 * index + 1] : s.array[2 * index + 1];
	}

	/**
	 * Copies the real signal src into dst with its origin at offset.
	 */
	private static void place(Signal dst, Signal src, int[] offset) {
		int[] p = new int[src.D];
		for (int i = 0; i < src.length; i++) {
			int rest = i;
			int from = 0;
			int to = 0;
			for (int d = src.D - 1; d >= 0; d--) {
				p[d] = rest % src.N[d];
				rest /= src.N[d];
			}
			for (int d = 0; d < src.D; d++) {
				from = from * src.extN[d] + p[d];
				to = to * dst.extN[d] + p[d] + offset[d];
			}
			dst.array[to] = src.array[from];
		}
	}
}
