/*
 * Tests the Sensors window helpers and CBuffer on a wrapped ring. The helpers take an end time and
 * a length and give the minimum, maximum and average of the squared magnitude, which is x squared
 * here since y and z are 0. Each helper gives null, or 0 for averageSqabsValue, when no stored
 * sample falls in the window. shrinkData copies stored records into a new SensorData.
 */
package ru.meldaria.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.meldaria.j.ext.SensorData;

public class SensorsTest {

	private SensorData data;

	/**
	 * Ring of 5 after 8 samples: times 10..80, x = time / 10; the ring keeps times 40..80.
	 */
	@Before
	public void setUp() {
		data = Sensors.makeForNMeasures(5);
		data.setName("acc");
		data.preparingMode = true;
		data.J1[0] = 1;
		for (int i = 1; i <= 8; i++) {
			data.push(i * 10, i, 0, 0);
		}
	}

	/**
	 * Reads the timestamp that opens each record, for the first getCountOfValues() records in slot
	 * order rather than time order.
	 */
	private static long[] times(SensorData d) {
		long[] times = new long[d.getCountOfValues()];
		for (int i = 0; i < times.length; i++) {
			times[i] = ByteBuffer.wrap(d.values).getLong(i * SensorData.RECORD_SIZE);
		}
		return times;
	}

	@Test
	public void allWalksRingFromOldest() {
		// (8 - 1) % 5 = 2 is the slot of the eighth sample, time 80. The walk yields 40 first,
		// from slot 3, and then wraps through slots 4, 0 and 1 back to slot 2.
		CBuffer buffer = new CBuffer(0, 5, (8 - 1) % 5, data.values, SensorData.RECORD_SIZE);
		List<Long> times = new ArrayList<Long>();
		for (ByteBuffer sample : buffer.all()) {
			times.add(sample.getLong(0));
		}
		assertEquals("[40, 50, 60, 70, 80]", times.toString());
	}

	@Test
	public void intervalEndsAtUpperBoundOrNewest() {
		CBuffer buffer = new CBuffer(0, 5, (8 - 1) % 5, data.values, SensorData.RECORD_SIZE);
		List<Long> times = new ArrayList<Long>();
		// Only the joined list is checked. Together the two reads give each stored time once, and
		// the second read, bounded past the newest sample, stops at 80.
		for (ByteBuffer sample : buffer.intervalOf(35, 65, Sensors.TIMESTAMP)) {
			times.add(sample.getLong(0));
		}
		for (ByteBuffer sample : buffer.intervalOf(75, 1000, Sensors.TIMESTAMP)) {
			times.add(sample.getLong(0));
		}
		assertEquals("[40, 50, 60, 70, 80]", times.toString());
	}

	@Test
	public void windowsOfWrappedRing() {
		// (50, 70]: 50 is out, 70 is in.
		Sensors.MinMaxSqValue value = Sensors.minMaxSqabsValue(data, 70, 20);
		// The window holds times 60 and 70: x values 6 and 7 give 36 and 49, averaging 42.5.
		assertEquals(36, value.minValue, 0);
		assertEquals(49, value.maxValue, 0);
		assertEquals(42.5f, value.averageValue, 0);
		assertEquals(42.5f, Sensors.averageSqabsValue(data, 70, 20), 0);
		// averageValue averages x itself: the window (60, 80] holds 7 and 8, whose mean is 7.5.
		assertEquals(7.5f, Sensors.averageValue(data, 80, 20).x, 0);
		// Overwritten samples 10..30 are gone.
		assertEquals(16, Sensors.minMaxSqabsValue(data, 80, 1000).minValue, 0);
		// Smoothed by 2 points: 36, (36 + 49) / 2, (49 + 64) / 2.
		value = Sensors.minMaxSqabsValueWithAveragingByNPointsLPF(data, 1, 80, 30, 2, 0.001f);
		// The smoothing lowers the maximum from the raw 64 to (49 + 64) / 2 = 56.5.
		assertEquals(36, value.minValue, 0);
		assertEquals(56.5f, value.maxValue, 0);
	}

	@Test
	public void emptyWindows() {
		// (30, 35] falls between stored samples and (100, 200] lies after the newest, so both give
		// null.
		assertNull(Sensors.minMaxSqabsValue(data, 35, 5));
		assertNull(Sensors.minMaxSqabsValue(data, 200, 100));
		// Unlike the other helpers, the average of squares gives 0 rather than null on an empty
		// window.
		assertEquals(0, Sensors.averageSqabsValue(data, 35, 5), 0);
		assertNull(Sensors.averageValue(data, 35, 5));
		assertNull(Sensors.minMaxSqabsValueWithAveragingByNPointsLPF(data, 1, 35, 5, 2, 0.001f));
		// With the count at 0 nothing is found; after one new sample with x 3, the maximum is 9.
		data.setCountOfValues(0);
		assertNull(Sensors.minMaxSqabsValue(data, 80, 1000));
		data.push(90, 3, 0, 0);
		assertEquals(9, Sensors.minMaxSqabsValue(data, 90, 1000).maxValue, 0);
	}

	@Test
	public void shrinkKeepsStoredSamplesInTimeOrder() {
		// The plain copy comes out with preparingMode false and J1 zero, while the debug copy
		// keeps the source's true and 1.
		SensorData all = Sensors.shrinkData(data);
		assertArrayEquals(new long[] { 40, 50, 60, 70, 80 }, times(all));
		assertEquals("acc", all.name);
		assertEquals(false, all.preparingMode);
		assertEquals(0, all.J1[0], 0);
		// [50, 70]: both edges are in.
		SensorData window = Sensors.shrinkDataInDebugMode(data, 70, 20);
		assertArrayEquals(new long[] { 50, 60, 70 }, times(window));
		assertEquals(true, window.preparingMode);
		assertEquals(1, window.J1[0], 0);
		// No stored sample falls within 4 of time 35, so the copy is empty.
		assertEquals(0, Sensors.shrinkData(data, 35, 4).getCountOfValues());
	}

}
