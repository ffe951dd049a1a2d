package toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolboxSignalTest {

	@Test
	public void poissonNoiseHasTheLevelAsMeanAndVariance() {
		for (float level : new float[] {3, 10000}) {
			Signal s = new Signal(new int[] {64, 64});
			ToolboxSignal.addConstant(s, level, 0);
			ToolboxSignal.addNoisePoisson(s);
			float mean = ToolboxSignal.sum(s) / s.length;
			float variance = ToolboxSignal.norm2Difference(s, mean) / s.length;
			assertEquals(level, mean, 0.05 * level);
			assertEquals(level, variance, 0.1 * level);
		}
	}
}
