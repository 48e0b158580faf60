/*
 * Jackson data object for a sign-in request, mapped field by field under hyphenated JSON keys.
 * Unknown properties are ignored on reading, and a null or empty properties map is left out on
 * writing.
 */
package ru.meldaria.j;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.ISignInMaRequest;

/**
 * Sign-in request of a signed-up agent; properties carry the settings changed on the phone.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class SignInMaRequest implements ISignInMaRequest {

	@JsonProperty("user-id")
	public int userId;

	@JsonProperty("mobile-agent-id")
	public long mobileAgentId;

	/**
	 * Values may be any JSON-representable object; keys name the changed settings.
	 */
	@JsonProperty("properties")
	public Map<String, Object> properties;

	@Override
	public int getUserId() {
		return userId;
	}

	@Override
	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public long getMobileAgentId() {
		return mobileAgentId;
	}

	@Override
	public void setMobileAgentId(long mobileAgentId) {
		this.mobileAgentId = mobileAgentId;
	}

	@Override
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Map<String, Object> properties) {
		// Stores the caller's map itself, so later changes to that map show in the request.
		this.properties = properties;
	}

}
