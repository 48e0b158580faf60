/*
 * Pushes accelerometer readings through SensorDataPusher, with the thread id fixed at 42 and a
 * plain square root. It then reads x back from each record in the clean and calibration buffers, 8
 * bytes after the record start.
 */
package ru.meldaria.j.support;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import ru.meldaria.j.ext.SensorData;

public class SensorDataPusherTest {

	private final SensorData clean = new SensorData(10);
	private final SensorData calibration = new SensorData(10);
	private final SensorDataPusher pusher = new SensorDataPusher(clean, calibration) {

		@Override
		protected int myTid() {
			return 42;
		}

		@Override
		protected float sqrt(float value) {
			return (float) Math.sqrt(value);
		}
	};

	private static float x(SensorData data, int slot) {
		return ByteBuffer.wrap(data.values).getFloat(slot * SensorData.RECORD_SIZE + 8);
	}

	@Test
	public void removesGravityAndIntegrates() {
		// The first sample only sets gravity to the reading, so the stored linear x is 0.
		pusher.pushValues(0, new float[] { 0, 0, 9.8f });
		assertEquals(42, pusher.sensorTid);
		assertEquals(9.8f, pusher.gravity[2], 0);
		assertEquals(0, x(clean, 0), 0);

		pusher.switchOnCalibration();
		// Times are in nanoseconds, so 100000000 is 0.1 s. Gravity x moves a fifth of the way
		// toward the reading: from 0 to 0.2, and next from 0.2 to 0.36.
		pusher.pushValues(100000000L, new float[] { 1, 0, 9.8f });
		// gravity x = 0.2, linear x = 0.8, dt = 0.1 s
		assertEquals(0.8f, x(clean, 1), 1e-6);
		assertEquals(0.08f, clean.J1[0], 1e-6);
		assertEquals(0, clean.J12N[0], 0);

		pusher.pushValues(200000000L, new float[] { 1, 0, 9.8f });
		// gravity x = 0.36, linear x = 0.64; second sample adds 0.64 * 0.2 to J12N
		assertEquals(0.144f, clean.J1[0], 1e-6);
		assertEquals(0.128f, clean.J12N[0], 1e-6);
		// clean holds all three samples, and calibration only the two pushed after
		// switchOnCalibration.
		assertEquals(3, clean.getCountOfValues());
		assertEquals(2, calibration.getCountOfValues());
		assertEquals(0.64f, x(calibration, 1), 1e-6);

		pusher.resetJ1J2J1N();
		assertEquals(0, clean.J1[0], 0);
		assertEquals(0, clean.J12N[0], 0);

		// After reset calibration is off and the next sample sets gravity anew.
		pusher.reset();
		pusher.pushValues(300000000L, new float[] { 5, 0, 9.8f });
		// The fourth record again has x 0, like the first sample, and calibration gets no new
		// record.
		assertEquals(0, x(clean, 3), 0);
		assertEquals(2, calibration.getCountOfValues());
		assertEquals(0, clean.J1[0], 0);
	}

}
