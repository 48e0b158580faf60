/*
 * Sign-up data shared by subtypes: a name and a password hash as bytes.
 */
package ru.meldaria.i;

public interface ISignUp {

	String getName();

	void setName(String value);
	
	byte[] getPasswordHash();

	void setPasswordHash(byte[] value);
}
