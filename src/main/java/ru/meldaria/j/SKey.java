/*
 * Jackson data object for the sign-up answer. Fields are read and written directly: field
 * visibility is ANY and getters and setters are ignored. Unknown JSON properties are skipped on
 * reading, and null or empty values are left out on writing. The accessors implement ISKey, so
 * callers work through the interface. The nested sign-in answer is held as the concrete
 * SignInMaResponse, because Jackson cannot build an interface type from plain JSON.
 */
package ru.meldaria.j;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.ISKey;
import ru.meldaria.i.ISignInMaResponse;

/**
 * Sign-up answer: the ids, the key value and the current sign-in answer.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class SKey implements ISKey {

	@JsonProperty("user-id")
	public int userId;

	@JsonProperty("mobile-agent-id")
	public long mobileAgentId;

	/**
	 * Jackson writes a byte array as a Base64 string; a null or empty array leaves the property
	 * out.
	 */
	@JsonProperty("value")
	public byte[] value;

	/**
	 * Typed to the concrete class so that Jackson knows what to create when reading the nested
	 * object.
	 */
	@JsonProperty("current-sign-in-ma-response")
	public SignInMaResponse currentSignInMaResponse;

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
	public byte[] getValue() {
		return value;
	}

	@Override
	public void setValue(byte[] value) {
		this.value = value;
	}

	@Override
	public ISignInMaResponse getCurrentSignInMaResponse() {
		return currentSignInMaResponse;
	}

	/**
	 * Only a {@link SignInMaResponse} is accepted; another implementation fails the cast.
	 */
	@Override
	public void setCurrentSignInMaResponse(ISignInMaResponse smResponseCurrent) {
		// A null argument passes the cast and clears the stored answer.
		this.currentSignInMaResponse = (SignInMaResponse) smResponseCurrent;
	}

}
