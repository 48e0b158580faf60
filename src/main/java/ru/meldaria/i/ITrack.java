/*
 * A track: polyline of float arrays, timestamps, a car state id and received time.
 */
package ru.meldaria.i;

import java.util.Date;

public interface ITrack {

	public float[][] getPolyline();

	public void setPolyline(float[][] value);

	public long[] getTimestamps();

	public void setTimestamps(long[] values);

	public short getCarStateId();

	public void setCarStateId(short carStateId);

	public Date getReceivedTime();

	public void setReceivedTime(Date time);
}
