/*
 * Jackson-mapped pair of an error id and its description, read and written by field under the JSON
 * names id and description. Unknown JSON properties are ignored on reading.
 */
package ru.meldaria.j;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * Reason of a refusal: an error code and its text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class ErrorMessage {

	@JsonProperty("id")
	public long id;

	/**
	 * A null or empty description is left out of the written JSON.
	 */
	@JsonProperty("description")
	public String description;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
