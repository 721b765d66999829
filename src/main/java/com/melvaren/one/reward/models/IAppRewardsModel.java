package com.melvaren.one.reward.models;

/**
 * The optional app rewards (level-up status points).
 */
public interface IAppRewardsModel {
    long getStatusPointsPerLevelUp();

    long getLevelUpStatusPoints();
}
