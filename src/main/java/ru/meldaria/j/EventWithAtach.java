package ru.meldaria.j;

import java.util.zip.CRC32;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

import ru.meldaria.i.IEventWithAtach;

/**
 * An event with a described attachment; the event id is the event's own id.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include = Inclusion.NON_EMPTY)
public class EventWithAtach extends Event implements IEventWithAtach {

	@JsonProperty("description")
	public String description;

	/**
	 * The array is kept as given. Changing it afterwards leaves the check sum stale.
	 */
	@JsonProperty("content")
	public byte[] content;

	/**
	 * CRC32 of the content, kept in step by setContent.
	 */
	@JsonProperty("content-check-sum")
	public long contentCheckSum;

	@Override
	public long getEventId() {
		return id;
	}

	@Override
	public void setEventId(long id) {
		this.id = id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String value) {
		this.description = value;
	}

	@Override
	public long getContentCheckSum() {
		return contentCheckSum;
	}

	@Override
	public void setContentCheckSum(long contentCheckSum) {
		this.contentCheckSum = contentCheckSum;
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	/**
	 * Also sets the check sum: the CRC32 of the content, 0 for null.
	 */
	@Override
	public void setContent(byte[] content) {
		this.content = content;
		// Null and an empty array both give 0, since the CRC32 of no bytes is 0.
		long checkSum = 0;
		if (content != null) {
			CRC32 crc = new CRC32();
			crc.update(content);
			checkSum = crc.getValue();
		}
		this.contentCheckSum = checkSum;
	}

}
