/*
 * Combines event and attachment accessors into one type through interface inheritance.
 */
package ru.meldaria.i;

public interface IEventWithAtach extends IEvent, IEventAtach {
	// Multiple inheritance.
}
