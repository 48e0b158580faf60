/*
 * Attachment to an event: owning event id, description, raw content bytes and a content checksum.
 */
package ru.meldaria.i;

public interface IEventAtach {

	public long getEventId();

	public void setEventId(long id);

	public String getDescription();

	public void setDescription(String value);

	public long getContentCheckSum();

	public void setContentCheckSum(long contentCheckSum);

	public byte[] getContent();

	public void setContent(byte[] content);
}
