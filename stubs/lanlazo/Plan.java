/*
 * Stand-in for the lanlazo FFTW binding (outside code that no registry serves): the plan type
 * that lanlazo.real.nd.Plan implements, with the member that ToolboxFourier calls.
 */
package lanlazo;

public interface Plan {

  /** Transforms the array in place and returns it. */
  float[] transform(float[] input);
}
