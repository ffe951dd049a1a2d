/*
 * Stand-in for the lanlazo FFTW binding (outside code that no registry serves): imports and
 * exports FFTW wisdom through the native library.
 */
package lanlazo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Wisdom {

  static {
    FFTWLoader.run();
  }

  /** Imports the wisdom stored in the file; IOException when it can't be read or is not wisdom. */
  public static void load(File file) throws IOException {
    String wisdom = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    if (!importWisdom(wisdom))
      throw new IOException("No FFTW wisdom in " + file);
  }

  /** Exports the wisdom gathered so far to the file; IOException when it can't be written. */
  public static void save(File file) throws IOException {
    Files.write(file.toPath(), exportWisdom().getBytes(StandardCharsets.US_ASCII));
  }

  private static native boolean importWisdom(String wisdom);

  private static native String exportWisdom();
}
