/*
 * Version code and name of a mobile agent; -1 marks an unknown code.
 */
package ru.meldaria.i;

public interface IMobileAgentVersion {

	public static final int UNKNOWN_VERSION = -1;

	public int getVersionCode();

	public void setVersionCode(int value);

	public String getVersionName();

	public void setVersionName(String value);
}
