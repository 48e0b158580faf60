package ru.meldaria.j.support;

import ru.meldaria.j.ext.SensorData;

/**
 * Turns raw accelerometer samples into linear acceleration (gravity removed by a low-pass
 * filter), stores them and integrates the velocity.
 * <p>
 * The velocity is integrated twice: into {@code J1} with the sample step, and into {@code J12N}
 * with the double step over every second sample, so that {@code (16 * J1 - J12N) / 15} is the
 * improved estimate.
 */
public abstract class SensorDataPusher {

	/**
	 * Weight of the old gravity in the low-pass filter.
	 */
	private static final float ALPHA = 0.8f;

	private final SensorData cleanData;
	private final SensorData calibrationData;

	protected float[] gravity = new float[3];

	/**
	 * Thread id of the sensor thread, -1 until the first sample.
	 */
	protected int sensorTid = -1;

	private boolean calibration;
	/** False until the first sample after {@link #reset()}. */
	private boolean started;
	private long previousTimeInNs;
	/** Samples integrated since the last {@link #resetJ1J2J1N()}. */
	private int integrated;

	/**
	 * @param cleanData
	 *            receives every sample and the velocity integrals
	 * @param calibrationData
	 *            receives the samples while calibration is on
	 */
	public SensorDataPusher(SensorData cleanData, SensorData calibrationData) {
		this.cleanData = cleanData;
		this.calibrationData = calibrationData;
	}

	/**
	 * Takes one raw sample.
	 * 
	 * @param timeInNs
	 *            time of the sample
	 * @param values
	 *            x, y, z acceleration including gravity
	 */
	public synchronized void pushValues(long timeInNs, float[] values) {
		// This records the thread of the first sample only; later samples keep that id.
		if (sensorTid == -1) {
			sensorTid = myTid();
		}
		float[] linear = new float[3];
		for (int i = 0; i < 3; i++) {
			// The first sample after reset takes the raw value as gravity, so its linear part is
			// 0, not a full g. Example with ALPHA 0.8: a steady 9.81 gives linear 0. A sudden +30
			// on z moves gravity by 6, so linear becomes 24 for that sample.
			gravity[i] = started ? ALPHA * gravity[i] + (1 - ALPHA) * values[i] : values[i];
			linear[i] = values[i] - gravity[i];
		}
		// Every sample is stored, including the first one, which gets no integration step.
		cleanData.push(timeInNs, linear[0], linear[1], linear[2]);
		if (calibration) {
			calibrationData.push(timeInNs, linear[0], linear[1], linear[2]);
		}
		// The first sample after reset has no previous time, so no step is taken.
		if (started) {
			// This converts to seconds. Samples 10 ms apart give dt 0.01.
			float dt = (timeInNs - previousTimeInNs) / 1e9f;
			// The parity depends on integrated, which only resetJ1J2J1N zeroes. A reset()
			// therefore does not restart the every-second-sample pattern.
			boolean second = ++integrated % 2 == 0;
			for (int i = 0; i < 3; i++) {
				cleanData.J1[i] += linear[i] * dt;
				if (second) {
					cleanData.J12N[i] += linear[i] * 2 * dt;
				}
			}
		}
		// This is set after integrating, so the next dt spans exactly one sample.
		previousTimeInNs = timeInNs;
		started = true;
	}

	/**
	 * Forgets the previous sample's time, lets the next sample set gravity anew, and switches
	 * calibration off.
	 */
	public synchronized void reset() {
		started = false;
		calibration = false;
	}

	/**
	 * Zeroes both velocity integrals and starts counting every second sample anew.
	 */
	public synchronized void resetJ1J2J1N() {
		for (int i = 0; i < 3; i++) {
			cleanData.J1[i] = 0;
			cleanData.J12N[i] = 0;
		}
		integrated = 0;
	}

	/**
	 * From now on the samples also go into the calibration data, until {@link #reset()}.
	 */
	public synchronized void switchOnCalibration() {
		calibration = true;
	}

	/**
	 * Stores the wall-clock time and the current {@link System#nanoTime()} into both data, so that
	 * sample times can be mapped to wall-clock time.
	 */
	public void setBaseTime(long timeInMs) {
		// One nanoTime reading is shared, so both data map sample times the same way.
		long timeInNs = System.nanoTime();
		cleanData.baseTimeInMs = timeInMs;
		cleanData.baseTimeInNs = timeInNs;
		calibrationData.baseTimeInMs = timeInMs;
		calibrationData.baseTimeInNs = timeInNs;
	}

	/**
	 * @return id of the calling thread
	 */
	protected abstract int myTid();

	protected abstract float sqrt(float value);

}
