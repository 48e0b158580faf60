/*
 * Getters and setters for a car state's short id, name and description.
 */
package ru.meldaria.i;

public interface ICarState {

	short getId();

	void setId(short id);

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);
}
