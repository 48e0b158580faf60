package ru.meldaria.d;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Per bytes buffer for structures with unrelated dat fields.
 */
class CBuffer {

	static final String INITIAL_POSITION_OUT_OF_BOUNDS = "Initial position out of bounds";
	static final String ILLEGAL_BOUNDS_OF_INTERVAL = "Illegal bounds of interval";
	static final String INDEX_OUT_OF_BOUNDS = "Index out of bounds";
	static final String INVALID_STRUCT_SIZE = "Invalid size of data structure";
	static final String BUFFER_TOO_SMALL_OR_STRUCTURE_OF_DATA_TOO_BIG = "Too small buffer or too big structure size";
	static final String BUFF_LENGTH_NOT_CORRELATED_WITH_STRUCT_SIZE = "Buffer length not adequate to size of structures";
	/**
	 * The ring holds the slots from minPos inclusive to maxPos exclusive, and pos is the newest
	 * slot.
	 */
	final int minPos;
	final int maxPos;
	int pos;
	final byte[] buff;
	final int structSize;

	/**
	 * Create CBuffer instance.
	 * 
	 * @param minPos
	 *            left structure position
	 * @param maxPos
	 *            rigth structure position shifted on one
	 * @param pos
	 *            initial position
	 * @param buff
	 *            buffer of bytes
	 * @param structSize
	 *            length of bytes of one buffer element as part
	 * @throws IllegalArgumentException
	 */
	public CBuffer(int minPos, int maxPos, int pos, byte[] buff, int structSize) {
		// buff must hold a whole number of structures. For example, 48 bytes with structSize 16
		// gives 3 slots.
		if (buff.length % structSize > 0)
			throw new IllegalArgumentException(BUFF_LENGTH_NOT_CORRELATED_WITH_STRUCT_SIZE);
		final int length = buff.length / structSize;
		if (minPos < 0)
			throw new IllegalArgumentException(INDEX_OUT_OF_BOUNDS);
		if (minPos >= length)
			throw new IllegalArgumentException(INDEX_OUT_OF_BOUNDS);
		if (minPos > maxPos)
			throw new IllegalArgumentException(ILLEGAL_BOUNDS_OF_INTERVAL);
		if (maxPos > length)
			throw new IllegalArgumentException(INDEX_OUT_OF_BOUNDS);
		if (structSize < 0)
			throw new IllegalArgumentException(INVALID_STRUCT_SIZE);
		// minPos equal to maxPos passes the check above, so this check rejects an empty ring.
		if (maxPos - minPos < 1)
			throw new IllegalArgumentException(BUFFER_TOO_SMALL_OR_STRUCTURE_OF_DATA_TOO_BIG);
		// pos must lie inside the ring, with maxPos itself excluded.
		if (pos < minPos || pos >= maxPos)
			throw new IllegalArgumentException(INITIAL_POSITION_OUT_OF_BOUNDS);

		this.minPos = minPos;
		this.maxPos = maxPos;
		this.pos = pos;
		this.buff = buff;
		this.structSize = structSize;
	}

	/**
	 * Get iterable object for iterate of time intervals.
	 * 
	 * @param timestamp0
	 *            left bound of interval
	 * @param timestamp1
	 *            right bound of interval
	 * @param timestampSeeker
	 *            timestamp seeker
	 * @return iterable object
	 * @throws IllegalArgumentException
	 */
	public Iterable<ByteBuffer> intervalOf(final long timestamp0, final long timestamp1, final TimestampSeeker timestampSeeker) {
		// Equal bounds are allowed.
		if (timestamp1 < timestamp0)
			throw new IllegalArgumentException(ILLEGAL_BOUNDS_OF_INTERVAL);

		return new Iterable<ByteBuffer>() {

			public Iterator<ByteBuffer> iterator() {
				return new TimeIntervalIterator(timestamp0, timestamp1, timestampSeeker);
			}
		};
	}

	/**
	 * Read bytes buffer selected from read only buffer.
	 * 
	 * @param pos
	 *            needed position inside the source buffer
	 * @return ByteBuffer for part of source
	 */
	ByteBuffer readBuffer(int pos) {

		ByteBuffer buff = ByteBuffer.wrap(this.buff);

		// The slot is returned as a copy, so changes through it don't reach buff. For example,
		// slot 2 with structSize 16 copies bytes 32 to 47.
		byte[] value = new byte[structSize];
		((Buffer) buff).position(structSize * pos);
		buff.get(value, 0, structSize);

		return ByteBuffer.wrap(value);
	}

	/**
	 * Get iterator for all instances of buffer.
	 * 
	 * @return iterable object
	 */
	public Iterable<ByteBuffer> all() {
		return new Iterable<ByteBuffer>() {

			@Override
			public Iterator<ByteBuffer> iterator() {

				return new SimpleIterator();
			}
		};
	}

	/**
	 * Simple iterator: every element once in ring order, from the oldest (after pos) to the
	 * newest (at pos).
	 */
	class SimpleIterator implements Iterator<ByteBuffer> {

		private int index;
		private int count;

		SimpleIterator() {
			// Iteration starts just after pos and wraps to minPos, so the slot at pos comes last.
			index = pos + 1 < maxPos ? pos + 1 : minPos;
		}

		@Override
		public boolean hasNext() {

			// Counting, rather than comparing indexes, returns each of the maxPos - minPos slots
			// exactly once.
			return count < maxPos - minPos;
		}

		@Override
		public ByteBuffer next() {
			if (!hasNext())
				throw new NoSuchElementException();
			ByteBuffer buffer = readBuffer(index++);
			count++;
			if (index >= maxPos) {
				index = minPos;
			}
			return buffer;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Read only iterator");
		}
	}

	/**
	 * Time understanding interval iterator.
	 */
	class TimeIntervalIterator implements Iterator<ByteBuffer> {

		private int index;
		private long timestamp;
		private boolean hasPrev;
		private int count;
		private boolean hasNext;
		final long t0;
		final long t1;
		final TimestampSeeker tSeeker;

		TimeIntervalIterator(final long t0, final long t1, final TimestampSeeker tSeeker) {
			super();

			this.t0 = t0;
			this.t1 = t1;
			this.tSeeker = tSeeker;

			index = pos;

			ByteBuffer buffer = readBuffer(index);
			timestamp = safetyGetTimestamp(buffer);
			hasPrev = t0 < timestamp;
			// If t0 is before the newest timestamp, or the newest timestamp is not before t1, the
			// search walks left towards older slots.
			if (hasPrev || timestamp >= t1) {
				strictlyMonotonicSearchLeftT0(minPos);
				if (hasPrev) {
					int prevI = index;
					// If the timestamp is still after t0 at minPos, the search continues from the
					// top of the ring down to pos.
					index = maxPos;
					strictlyMonotonicSearchLeftT0(pos);
					// Landing back on pos means no start was found, so the iteration is empty.
					if (index == pos) {
						hasNext = false;
						return;
					} else if (index == maxPos) {
						index = prevI;
					}
				}
				hasNext = timestamp < t1;
			} else {
				// Otherwise the newest timestamp is at or before t0, so the search walks right
				// from pos. It wraps to minPos if it reaches the last slot.
				this.motonicSearchRightT0(maxPos);
				if (index == maxPos - 1) {
					index = minPos;
					motonicSearchRightT0(pos);
				}
				if (index == pos) {
					hasNext = false;
				}
			}
		}

		/**
		 * Steps left while timestamps fall and stay after t0. A rise marks the ring seam, and that
		 * step is undone. The parameter shadows the field minPos.
		 */
		private void strictlyMonotonicSearchLeftT0(int minPos) {
			int prevI = index;
			long prevT = timestamp;
			while (hasPrev && --index >= minPos) {
				ByteBuffer buffer = readBuffer(index);
				timestamp = safetyGetTimestamp(buffer);
				if (prevT < timestamp) {
					index = prevI;
					timestamp = prevT;
					hasPrev = false;
					return;
				}
				prevI = index;
				prevT = timestamp;
				hasPrev = t0 < timestamp;
			}
			index = prevI;
			timestamp = prevT;
			hasPrev = t0 < timestamp;
		}

		/**
		 * Steps right while timestamps stay at or before t0, and a drop stops at the slot before
		 * it. The parameter shadows the field maxPos.
		 */
		private void motonicSearchRightT0(int maxPos) {
			int prevI = index;
			long prevT = timestamp;
			while (!hasPrev && ++index < maxPos) {
				prevI = index - 1;
				prevT = timestamp;
				ByteBuffer buffer = readBuffer(index);
				timestamp = safetyGetTimestamp(buffer);
				if (prevT > timestamp) {
					index = prevI;
					timestamp = prevT;
					hasPrev = false;
					return;
				}
				hasPrev = t0 < timestamp;
			}
			index = prevI;
			timestamp = prevT;
			hasNext = timestamp <= t1;
		}

		/**
		 * getTimestamp may move the position, so the rewind lets the slot be read again from its
		 * start.
		 */
		private long safetyGetTimestamp(ByteBuffer byteBuffer) {
			long s = this.tSeeker.getTimestamp(byteBuffer);
			((Buffer) byteBuffer).rewind();
			return s;
		}

		private void throwOnConcurrentModification() {
			// hasNext accepted this slot as not past t1, so a later value there means the slot
			// changed after that check.
			if (timestamp > t1) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public ByteBuffer next() {
			ByteBuffer buffer = readBuffer(index++);
			timestamp = safetyGetTimestamp(buffer);
			throwOnConcurrentModification();
			if (index >= maxPos) {
				index = minPos;
			}
			// The next element is in the interval when it is newer than this one and not past t1.
			long nextTimestamp = safetyGetTimestamp(readBuffer(index));
			// The count also stops the iteration after every slot has been returned once. With 4
			// slots, at most 4 elements come out.
			hasNext = timestamp < nextTimestamp && nextTimestamp <= t1 && (maxPos - minPos) > ++count;
			return buffer;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Read only iterator");
		}
	}
}
