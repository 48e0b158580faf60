package ru.meldaria.d;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.meldaria.j.ext.SensorData;

/**
 * Statistics over the samples of a {@link SensorData} ring.
 * <p>
 * A window of {@code windowInNs} ending at {@code timeInNs} holds the samples with time in
 * {@code (timeInNs - windowInNs, timeInNs]}. A sample's squared magnitude is
 * {@code x*x + y*y + z*z}.
 */
public final class Sensors {

	/**
	 * Time of a sample record: its leading long.
	 */
	static final TimestampSeeker TIMESTAMP = new TimestampSeeker() {

		@Override
		public long getTimestamp(ByteBuffer buff) {
			// x, y and z follow as floats at offsets 8, 12 and 16.
			return buff.getLong(0);
		}
	};

	private Sensors() {
	}

	/**
	 * Minimum, maximum and average of squared magnitudes.
	 */
	public static class MinMaxSqValue {

		public float minValue;
		public float maxValue;
		public float averageValue;

		public MinMaxSqValue(float minValue, float maxValue, float averageValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.averageValue = averageValue;
		}
	}

	/**
	 * Mean of each axis.
	 */
	public static class AverageValue {

		public float x, y, z;
	}

	/**
	 * @return an empty store for n samples
	 */
	public static SensorData makeForNMeasures(int n) {
		return new SensorData(n);
	}

	/**
	 * @return min, max and mean of the window's squared magnitudes, null for an empty window
	 */
	public static MinMaxSqValue minMaxSqabsValue(SensorData data, long timeInNs, long windowInNs) {
		return minMaxSqabsValueWithAveragingByNPointsLPF(data, 1, timeInNs, windowInNs, 1, 0);
	}

	/**
	 * @return mean of the window's squared magnitudes, 0 for an empty window
	 */
	public static float averageSqabsValue(SensorData data, long timeInNs, long windowInNs) {
		MinMaxSqValue value = minMaxSqabsValue(data, timeInNs, windowInNs);
		return value == null ? 0 : value.averageValue;
	}

	/**
	 * @return mean x, y and z of the window's samples, null for an empty window
	 */
	public static AverageValue averageValue(SensorData data, long timeInNs, long windowInNs) {
		List<ByteBuffer> samples = samples(data, timeInNs - windowInNs, timeInNs);
		if (samples.isEmpty()) {
			return null;
		}
		double x = 0, y = 0, z = 0;
		for (ByteBuffer sample : samples) {
			// Sums are kept in double to limit rounding over long windows.
			x += sample.getFloat(8);
			y += sample.getFloat(12);
			z += sample.getFloat(16);
		}
		AverageValue average = new AverageValue();
		average.x = (float) (x / samples.size());
		average.y = (float) (y / samples.size());
		average.z = (float) (z / samples.size());
		return average;
	}

	/**
	 * Squared magnitudes of the window's samples, smoothed by a low-pass filter: each value is
	 * replaced by the mean of itself and the {@code points - 1} values before it (fewer at the
	 * window's start). Of the smoothed values, every n-th one is taken, starting with the first;
	 * values below epsilon count as 0.
	 * 
	 * @return min, max and mean of the taken values, null for an empty window
	 */
	public static MinMaxSqValue minMaxSqabsValueWithAveragingByNPointsLPF(SensorData data, int n, long timeInNs,
			long windowInNs, int points, float epsilon) {
		// n and points must be at least 1. With n = 0 the loop below never ends.
		List<ByteBuffer> samples = samples(data, timeInNs - windowInNs, timeInNs);
		if (samples.isEmpty()) {
			return null;
		}
		// For example, with n = 2, points = 3 and squares [1, 2, 3, 4, 5], the taken values are 1,
		// (1+2+3)/3 = 2 and (3+4+5)/3 = 4. That gives min 1, max 4 and mean 7/3.
		float[] sq = new float[samples.size()];
		for (int i = 0; i < sq.length; i++) {
			ByteBuffer sample = samples.get(i);
			float x = sample.getFloat(8), y = sample.getFloat(12), z = sample.getFloat(16);
			sq[i] = x * x + y * y + z * z;
		}
		float min = Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float, so the negative maximum is used as the
		// start.
		float max = -Float.MAX_VALUE;
		double sum = 0;
		int taken = 0;
		for (int i = 0; i < sq.length; i += n) {
			int from = Math.max(0, i - points + 1);
			double mean = 0;
			for (int j = from; j <= i; j++) {
				mean += sq[j];
			}
			mean /= i - from + 1;
			// Squares are never negative, so an epsilon of 0 keeps every value.
			float value = mean < epsilon ? 0 : (float) mean;
			min = Math.min(min, value);
			max = Math.max(max, value);
			sum += value;
			taken++;
		}
		// The window is not empty, so the loop ran at least once and taken is at least 1.
		return new MinMaxSqValue(min, max, (float) (sum / taken));
	}

	/**
	 * @return a copy holding exactly the stored samples in time order, with the sensor's
	 *         description
	 */
	public static SensorData shrinkData(SensorData data) {
		return shrink(data, Long.MIN_VALUE, Long.MAX_VALUE, false);
	}

	/**
	 * @return a copy holding the samples with time in [timeInNs - backInNs, timeInNs] in time
	 *         order, with the sensor's description
	 */
	public static SensorData shrinkData(SensorData data, long timeInNs, long backInNs) {
		// Subtracting one makes the lower bound inclusive. For example, time 1000 and back 100
		// keep 900 to 1000.
		return shrink(data, timeInNs - backInNs - 1, timeInNs, false);
	}

	/**
	 * As {@link #shrinkData(SensorData)}, also copying preparingMode, J1, J12N and the base times.
	 */
	public static SensorData shrinkDataInDebugMode(SensorData data) {
		return shrink(data, Long.MIN_VALUE, Long.MAX_VALUE, true);
	}

	/**
	 * As {@link #shrinkData(SensorData, long, long)}, also copying preparingMode, J1, J12N and the
	 * base times.
	 */
	public static SensorData shrinkDataInDebugMode(SensorData data, long timeInNs, long backInNs) {
		return shrink(data, timeInNs - backInNs - 1, timeInNs, true);
	}

	private static SensorData shrink(SensorData data, long afterNs, long untilNs, boolean debugMode) {
		List<ByteBuffer> samples = samples(data, afterNs, untilNs);
		// The copy is sized to exactly the samples it holds.
		SensorData result = new SensorData(samples.size());
		for (ByteBuffer sample : samples) {
			result.push(sample.getLong(0), sample.getFloat(8), sample.getFloat(12), sample.getFloat(16));
		}
		result.maximumRange = data.maximumRange;
		result.minDelay = data.minDelay;
		result.name = data.name;
		result.power = data.power;
		result.resolution = data.resolution;
		result.type = data.type;
		result.vendor = data.vendor;
		result.version = data.version;
		if (debugMode) {
			result.preparingMode = data.preparingMode;
			// clone gives the copy its own arrays. J1 and J12N must not be null in debug mode.
			result.J1 = data.J1.clone();
			result.J12N = data.J12N.clone();
			result.baseTimeInMs = data.baseTimeInMs;
			result.baseTimeInNs = data.baseTimeInNs;
		}
		return result;
	}

	/**
	 * Samples with time in (afterNs, untilNs], oldest first, read while the data is locked
	 * against pushes.
	 */
	private static List<ByteBuffer> samples(SensorData data, long afterNs, long untilNs) {
		List<ByteBuffer> result = new ArrayList<ByteBuffer>();
		synchronized (data) {
			int count = data.getCountOfValues();
			if (count == 0) {
				return result;
			}
			// Until the ring wraps only its first count slots are filled.
			CBuffer buffer = new CBuffer(0, Math.min(count, data.capacity), (count - 1) % data.capacity, data.values,
					SensorData.RECORD_SIZE);
			for (ByteBuffer sample : buffer.all()) {
				long time = TIMESTAMP.getTimestamp(sample);
				// The filter runs inside the lock, so the list matches one state of the ring.
				if (time > afterNs && time <= untilNs) {
					result.add(sample);
				}
			}
		}
		return result;
	}

}
