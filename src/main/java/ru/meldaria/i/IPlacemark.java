/*
 * Holds a placemark as a float array via a getter and setter.
 */
package ru.meldaria.i;

public interface IPlacemark {

	public float[] getPlacemark();

	public void setPlacemark(float[] value);
}
