package toolbox;

import ij.IJ;

public class SignalWavelet {

  /** Constructor generating a new wavelet object.
      @param N dimension of the input image.
      @param J = number of wavelet decomposition levels.
   */
  public SignalWavelet(int[] N, int J) {
    int D = N.length;

    // check whether the dimensions of the input signal are 
    // divisable by 2^J
    int downSamplingFactor = this.power(2,J);
    for (int d=0; d<D; d++) {
      if ((N[d]%downSamplingFactor)!=0) {
        IJ.error("The dimensions of the input signal must be divisible by "+downSamplingFactor+".");
        // After this error the object stays unbuilt: N and w are null and J is 0.
        return;
      }
    }

    this.N = new int[D];
    for (int i=0; i<D; i++) this.N[i] = N[i];
    this.J = J;
    // number of detail-subbands (without low-band).
    this.M = this.power(2,D)-1;
    this.w = new Signal[J][M];
    int[] Nsubband = new int[D];
    for (int d=0; d<D; d++) Nsubband[d] = N[d];
    for (int j=0; j<J; j++) {
      // dimension of subbands on this decomposition level
      for (int d=0; d<D; d++) Nsubband[d] /= 2;
      for (int m=0; m<M; m++) {
        this.w[j][m] = new Signal(Nsubband);
        // Marked not real so that get_image shows the padded width extN.
        this.w[j][m].isReal = false;
      }
    }
  };

  private int power(int x, int P) {
    int y = 1;
    for (int p=0; p<P; p++) y *= x;
    return y;
  }

  /** Dimension of the input signal. */
  public int[] N;
  
  /** Number of decomposition levels in the filterbank. */
  public int J;

  /** Number of subbands on each level of the filterbank. */
  public int M;

  /** Array for storing the wavelet transform of the image.
      The first index is the decomposition level, the second
      index is the detail subband on that level. */
  public Signal[][] w;

  /** Inverse wavelet transform of the signal. */
  public Signal s = null;

  /** Number of iterations that were performed in the 
      last iterative algorithm. */
  public int performedIterations = 0;
  
}
