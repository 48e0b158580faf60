/*
 * Exposes one long value through getA and setA.
 */
package ru.meldaria.i;

public interface ISid {

	public long getA();

	public void setA(long sId);
}
