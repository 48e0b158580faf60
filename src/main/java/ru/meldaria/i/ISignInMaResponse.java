/*
 * Sign-in response combining ISid, IMobileAgentProfile and IProperties with no members of its own.
 */
package ru.meldaria.i;

public interface ISignInMaResponse extends ISid, IMobileAgentProfile, IProperties {}
