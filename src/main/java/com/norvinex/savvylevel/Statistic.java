package com.norvinex.savvylevel;

/**
 * Moving average over the last `window` values, plain or for angles in degrees.
 */
public class Statistic {

	private final float[] values;
	private int next = 0;
	private int count = 0;

	public Statistic(int window) {
		values = new float[window];
	}

	/** Adds the value and returns the mean of the last window values **/
	public float getAverage(float value) {
		add(value);
		float sum = 0;
		for (int i = 0; i < count; i++)
			sum += values[i];
		return sum / count;
	}

	/**
	 * Adds the angle (degrees) and returns the circular mean of the last window angles in
	 * [0, 360), so 359 and 1 give 0.
	 */
	public float getAverageAngle(float degrees) {
		add(degrees);
		double sin = 0, cos = 0;
		for (int i = 0; i < count; i++) {
			sin += Math.sin(Math.toRadians(values[i]));
			cos += Math.cos(Math.toRadians(values[i]));
		}
		double mean = Math.toDegrees(Math.atan2(sin, cos));
		if (mean < 0) mean += 360;
		float result = (float) mean;
		return result >= 360 ? 0 : result;
	}

	private void add(float value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length) count++;
	}
}
