/*
 * Bean-style accessors for an application state record: short id, name and description.
 */
package ru.meldaria.i;

public interface IAppState {

	public short getId();

	public void setId(short id);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);
}
