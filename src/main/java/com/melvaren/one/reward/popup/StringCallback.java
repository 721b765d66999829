package com.melvaren.one.reward.popup;

/**
 * Receives a message from the popup page.
 */
public interface StringCallback {
	void pass(String str);
}
