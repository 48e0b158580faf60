/*
 * Extends a location with speed, a car state id and the time the position applies to.
 */
package ru.meldaria.i;

import java.util.Date;

public interface ICarLocation extends ILocation {

	public float getVelocity();

	public void setVelocity(float velocity);

	public short getCarStateId();

	public void setCarStateId(short carStateId);

	public Date getTime();

	public void setTime(Date time);
}
