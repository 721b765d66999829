/*
 * Read-only accessors for one promotion's identity, its time window, and the multipliers and boost
 * factor it carries.
 */
package com.melvaren.one.reward.models;

/**
 * One promotion.
 */
public interface IPromotionModel {
    boolean isActive();

    long getTimeTillFinish();

    String getDescription();

    long getEndTime();

    String getId();

    String getName();

    float getRewardCreditsMultiplier();

    long getStartTime();

    int getStatusBoostFactor();

    float getStatusPointsMultiplier();

    String getType();
}
