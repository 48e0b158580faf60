/*
 * Accessors for a service profile's short id, name and description.
 */
package ru.meldaria.i;

public interface IServiceProfile {

	short getId();

	void setId(short value);

	String getName();

	void setName(String value);

	String getDescription();

	void setDescription(String value);
}
