package com.melvaren.one.reward.models;

/**
 * Converts a paid amount into status points and reward credits (capped).
 */
public interface IExchangeRateModel {
    String getCurrency();

    long getExpiration();

    boolean isExchangeRateExpired();

    boolean isExpired();

    int getRewardCreditsForAmount(float paidAmount);

    int getRewardCreditsForAmount(float paidAmount, BoolWrapper isCap);

    IBonusMultiplierModel getRewardCredits();

    int getStatusPointsForAmount(float baseRate);

    IBonusMultiplierModel getStatusPoints();
}
