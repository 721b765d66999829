package com.melvaren.one.reward.events;

import com.melvaren.events.Event;

/**
 * OneRewardEvent.received / statusChange (data: the response model) and OneRewardEvent.error (error code).
 */
public class OneRewardEvent extends Event {

	public OneRewardEvent(String type, Object data) {
		super(type, data);
	}

	public OneRewardEvent(String type, Object data, int errorCode) {
		super(type, data, errorCode);
	}
}
