/*
 * Accessors for a contact: its long id, owning user id, contact type id and name.
 */
package ru.meldaria.i;

public interface IContact {

	long getId();

	void setId(long id);

	int getUserId();

	void setUserId(int userId);

	short getContactTypeId();

	void setContactTypeId(short contactTypeId);

	String getName();

	void setName(String value);
}
