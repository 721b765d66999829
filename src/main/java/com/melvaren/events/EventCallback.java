package com.melvaren.events;

/**
 * Receives an event.
 */
public interface EventCallback {
	void pass(Event event);
}
