/*
 * Sets up a native real-valued multidimensional FFT plan. Constructors that take a direction
 * reject anything but -1 or 1, build a dimension array and pass it to the native createPlan. The
 * static loader block runs first. Transforms go through the native transform methods, and finalize
 * calls destroyPlan when the object is collected.
 */
package lanlazo.real.nd;

import lanlazo.FFTWLoader;

public class Plan implements lanlazo.Plan {
  static {
    // Runs the loader before any native method of this class can be called.
    FFTWLoader.run();
  }

  public Plan(int[] dim, int dir, int flags) {
    if (dir != -1 && dir != 1)
      throw new IllegalArgumentException("dir must be either REAL_TO_COMPLEX or COMPLEX_TO_REAL");
    createPlan(dim, dir, flags);
  }

  public Plan(int[] dim, int dir) {
    if (dir != -1 && dir != 1)
      throw new IllegalArgumentException("dir must be either REAL_TO_COMPLEX or COMPLEX_TO_REAL");
    createPlan(dim, dir, 0);
  }

  public Plan(int[] dim) {
    // Defaults to direction -1 with flags 0, so no direction check is needed.
    createPlan(dim, -1, 0);
  }

  public Plan(int width, int height, int dir) {
    if (dir != -1 && dir != 1)
      throw new IllegalArgumentException("dir must be either REAL_TO_COMPLEX or COMPLEX_TO_REAL");
    // Width goes first, so Plan(640, 480, 1) plans over dim {640, 480}.
    int[] dim = new int[2];
    dim[0] = width;
    dim[1] = height;
    createPlan(dim, dir, 0);
  }

  public Plan(int width, int height, int depth, int dir) {
    if (dir != -1 && dir != 1)
      throw new IllegalArgumentException("dir must be either REAL_TO_COMPLEX or COMPLEX_TO_REAL");
    int[] dim = new int[3];
    dim[0] = width;
    dim[1] = height;
    dim[2] = depth;
    createPlan(dim, dir, 0);
  }

  protected void finalize() {
    destroyPlan();
  }

  private native void createPlan(int[] dim, int dir, int flags);

  private native void destroyPlan();

  public native float[] transform(float[] input);

  public native void transform(int count, float[] input, int inputOffset,
                               int inputStride, float[] output,
                               int outputOffset, int outputStride);

  /**
   * The Java code here never reads or writes this field; only the native methods can touch it.
   */
  private byte[] plan;
}
