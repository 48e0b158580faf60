/*
 * Key record for a user and mobile agent pair: raw key bytes plus the current sign-in response.
 */
package ru.meldaria.i;

public interface ISKey {

	int getUserId();

	void setUserId(int userId);

	long getMobileAgentId();

	void setMobileAgentId(long mobileAgentId);

	byte[] getValue();

	void setValue(byte[] value);

	public ISignInMaResponse getCurrentSignInMaResponse();

	public void setCurrentSignInMaResponse(ISignInMaResponse smResponseCurrent);
}
