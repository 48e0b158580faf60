/*
 * Exposes a string-keyed map of arbitrary property values with a getter and setter.
 */
package ru.meldaria.i;

import java.util.Map;

public interface IProperties {

	public Map<String, Object> getProperties();

	public void setProperties(Map<String, Object> properties);
}
