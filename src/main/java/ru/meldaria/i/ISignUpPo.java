/*
 * Extends sign-up data with a long id and an email address.
 */
package ru.meldaria.i;

public interface ISignUpPo extends ISignUp {

	public long getId();

	public void setId(long id);

	public String getEmail();

	public void setEmail(String value);
}
