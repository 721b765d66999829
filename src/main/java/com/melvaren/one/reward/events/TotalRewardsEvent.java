package com.melvaren.one.reward.events;

import com.melvaren.events.Event;

/**
 * TotalRewardsEvent.received (data: the response model) and TotalRewardsEvent.error (error code).
 */
public class TotalRewardsEvent extends Event {

	public TotalRewardsEvent(String type, Object data) {
		super(type, data);
	}

	public TotalRewardsEvent(String type, Object data, int errorCode) {
		super(type, data, errorCode);
	}
}
