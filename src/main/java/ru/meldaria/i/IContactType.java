/*
 * Accessors for a contact type's short id and name.
 */
package ru.meldaria.i;

public interface IContactType {

	short getId();

	void setId(short id);

	String getName();

	void setName(String name);
}
