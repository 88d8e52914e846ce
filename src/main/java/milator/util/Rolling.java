package milator.util;

/**
 * Average of the last n samples. The window starts filled with the initial value, so the
 * average moves from it towards the samples as they are added.
 */
public class Rolling {
	private double[] _samples;
	private int _next;
	private double _sum;

	public Rolling(int n, float initial) {
		_samples = new double[n];
		for (int i = 0; i < n; i++) {
			_samples[i] = initial;
		}
		_sum = (double) initial * n;
		_next = 0;
	}

	public void add(float value) {
		_sum += value - _samples[_next];
		_samples[_next] = value;
		_next = (_next + 1) % _samples.length;
	}

	public double getAverage() {
		return _sum / _samples.length;
	}
}
