package toolbox.random;

import org.apache.commons.math3.distribution.PoissonDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well19937c;

/**
 * Poisson random numbers. The sampling is handed on to commons-math3.
 */
public class Poisson {

	private RandomGenerator random = new Well19937c();

	/**
	 * A Poisson draw of the given mean; a mean of 0 always gives 0.
	 */
	public float next(float mean) {
		if (mean <= 0)
			return 0;
		return new PoissonDistribution(random, mean, PoissonDistribution.DEFAULT_EPSILON,
				PoissonDistribution.DEFAULT_MAX_ITERATIONS).sample();
	}
}
