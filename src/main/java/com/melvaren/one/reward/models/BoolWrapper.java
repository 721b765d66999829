package com.melvaren.one.reward.models;

/**
 * A boolean the callee can set, e.g. whether getRewardCreditsForAmount hit the cap.
 */
public class BoolWrapper {
    public boolean value;
}
