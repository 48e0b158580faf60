package ru.meldaria.j.ext;

import java.nio.ByteBuffer;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * Accelerometer samples with the sensor's description.
 * <p>
 * The samples form a ring of {@link #capacity} records of {@link #RECORD_SIZE} bytes in
 * {@link #values}: time in ns (long), then x, y, z (floats), big-endian. Sample number k (counted
 * from 0 since the last {@code setCountOfValues(0)}) is in slot {@code k % capacity}, so the ring
 * holds {@code min(countOfValues, capacity)} samples and the newest is in slot
 * {@code (countOfValues - 1) % capacity}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class SensorData {

	/**
	 * Bytes of one sample record.
	 */
	public static final int RECORD_SIZE = 20;

	@JsonProperty("maximum-range")
	public float maximumRange;

	@JsonProperty("min-delay")
	public int minDelay;

	@JsonProperty("name")
	public String name;

	@JsonProperty("power")
	public float power;

	@JsonProperty("resolution")
	public float resolution;

	@JsonProperty("type")
	public int type;

	@JsonProperty("vendor")
	public String vendor;

	@JsonProperty("version")
	public int version;

	/**
	 * Samples pushed since the last reset; not capped at the capacity.
	 */
	@JsonProperty("count-of-values")
	public int countOfValues;

	@JsonProperty("capacity")
	public int capacity;

	@JsonProperty("values")
	public byte[] values;

	@JsonProperty("preparing-mode")
	public boolean preparingMode;

	/**
	 * Velocity integrated with the sample step.
	 */
	@JsonProperty("j1")
	public float[] J1 = new float[3];

	/**
	 * Velocity integrated with the double step, over every second sample.
	 */
	@JsonProperty("j12n")
	public float[] J12N = new float[3];

	@JsonProperty("alert-time-in-ns")
	public long alertTimeInNs;

	/**
	 * Wall-clock time in ms taken together with {@link #baseTimeInNs}, to map sample times.
	 */
	@JsonProperty("base-time-in-ms")
	public long baseTimeInMs;

	@JsonProperty("base-time-in-ns")
	public long baseTimeInNs;

	/**
	 * For JSON reading only.
	 */
	public SensorData() {
	}

	/**
	 * @param capacity
	 *            samples the ring holds
	 */
	public SensorData(int capacity) {
		this.capacity = capacity;
		// Example: capacity 500 gives 10000 bytes. The JSON-reading constructor leaves values null
		// until they are read.
		this.values = new byte[capacity * RECORD_SIZE];
	}

	/**
	 * Stores a sample over the oldest one when the ring is full.
	 */
	public synchronized void push(long timeInNs, float x, float y, float z) {
		// Example: with capacity 3 and countOfValues 7, the slot is 1 and the offset is 20.
		// Capacity must be positive, because a capacity of 0 throws ArithmeticException here.
		int offset = (countOfValues % capacity) * RECORD_SIZE;
		// A new ByteBuffer is big-endian, and absolute puts leave its position alone, so a fresh
		// wrapper on each call is enough.
		ByteBuffer buffer = ByteBuffer.wrap(values);
		// The fields start at offsets 0, 8, 12 and 16. The 8-byte time plus three 4-byte floats
		// fill the 20-byte record exactly.
		buffer.putLong(offset, timeInNs);
		buffer.putFloat(offset + 8, x);
		buffer.putFloat(offset + 12, y);
		buffer.putFloat(offset + 16, z);
		// The count goes up only after the whole record is written, and a reader that holds the
		// lock never sees half a sample.
		countOfValues++;
	}

	/**
	 * This is synchronized with push, so the count always matches the last complete record.
	 */
	public synchronized int getCountOfValues() {
		return countOfValues;
	}

	/**
	 * Zero empties the ring.
	 */
	public synchronized void setCountOfValues(int countOfValues) {
		this.countOfValues = countOfValues;
	}

	public void setMaximumRange(float maximumRange) {
		this.maximumRange = maximumRange;
	}

	public void setMinDelay(int minDelay) {
		this.minDelay = minDelay;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPower(float power) {
		this.power = power;
	}

	public void setResolution(float resolution) {
		this.resolution = resolution;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersion(int version) {
		this.version = version;
	}

}
