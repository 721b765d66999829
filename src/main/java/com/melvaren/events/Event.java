package com.melvaren.events;

/**
 * An event passed to listeners: its type, its data (if any) and an error code (0 when none).
 */
public class Event {

	private final String _type;
	private final Object _data;
	private final int _errorCode;

	public Event(String type, Object data) {
		this(type, data, 0);
	}

	public Event(String type, Object data, int errorCode) {
		_type = type;
		_data = data;
		_errorCode = errorCode;
	}

	public String getType() {
		return _type;
	}

	public Object getData() {
		return _data;
	}

	public int getErrorCode() {
		return _errorCode;
	}
}
