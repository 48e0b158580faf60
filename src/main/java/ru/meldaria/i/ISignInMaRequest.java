/*
 * Sign-in request data: user id, mobile agent id and a string-keyed map of extra properties.
 */
package ru.meldaria.i;

import java.util.Map;

public interface ISignInMaRequest {

	int getUserId();

	void setUserId(int userId);

	long getMobileAgentId();

	void setMobileAgentId(long mobileAgentId);

	public Map<String, Object> getProperties();

	public void setProperties(Map<String, Object> properties);
}
