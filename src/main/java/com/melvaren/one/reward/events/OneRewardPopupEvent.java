package com.melvaren.one.reward.events;

import com.melvaren.events.Event;

/**
 * A message from the popup page (data: the String).
 */
public class OneRewardPopupEvent extends Event {

	public OneRewardPopupEvent(String type, String data) {
		super(type, data);
	}
}
