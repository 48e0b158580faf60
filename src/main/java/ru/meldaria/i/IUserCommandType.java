/*
 * Accessors for a user command type's short id, name and description.
 */
package ru.meldaria.i;

public interface IUserCommandType {

	short getId();

	void setId(short id);

	String getName();

	void setName(String value);

	String getDescription();

	void setDescription(String value);
}
