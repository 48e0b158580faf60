/*
 * Accessors for a user's int id, name and password hash bytes.
 */
package ru.meldaria.i;

public interface IUser {

	int getId();

	void setId(int userId);

	String getName();

	void setName(String value);

	byte[] getPasswordHash();

	void setPasswordHash(byte[] value);
}
