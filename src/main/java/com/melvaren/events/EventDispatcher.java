package com.melvaren.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes each dispatched event to the listeners added for its type.
 */
public class EventDispatcher {

	private final Map<String, List<EventCallback>> _listeners = new HashMap<>();

	public void addEventListener(String type, EventCallback listener) {
		List<EventCallback> list = _listeners.get(type);
		if (list == null) {
			list = new ArrayList<>();
			_listeners.put(type, list);
		}
		list.add(listener);
	}

	public void removeEventListener(String type, EventCallback listener) {
		List<EventCallback> list = _listeners.get(type);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void dispatchEvent(Event event) {
		List<EventCallback> list = _listeners.get(event.getType());
		if (list == null) {
			return;
		}
		// a copy, so a listener may remove itself while being called
		for (EventCallback listener : new ArrayList<>(list)) {
			listener.pass(event);
		}
	}
}
