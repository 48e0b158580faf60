package ru.meldaria.d;

import java.nio.ByteBuffer;

/**
 * Class for get dat field from per bytes read only buffer.
 */
interface TimestampSeeker {

	/**
	 * May move the buffer position, because CBuffer rewinds the buffer after each call.
	 */
	long getTimestamp(ByteBuffer buff);
}
