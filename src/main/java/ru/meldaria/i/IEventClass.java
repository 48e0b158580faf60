/*
 * Accessors for an event class's short id and name.
 */
package ru.meldaria.i;

public interface IEventClass {

	public short getId();

	public void setId(short value);

	public String getName();

	public void setName(String value);
}
