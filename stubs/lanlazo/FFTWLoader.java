/*
 * Stand-in for the lanlazo FFTW binding (outside code that no registry serves): loads the native
 * library built from stubs/native/lanlazofftw.c, which hands the work on to FFTW.
 */
package lanlazo;

public class FFTWLoader {

  private static boolean loaded = false;

  /** Loads the native library once; it must lie on java.library.path. */
  public static synchronized void run() {
    if (!loaded) {
      System.loadLibrary("lanlazofftw");
      loaded = true;
    }
  }
}
