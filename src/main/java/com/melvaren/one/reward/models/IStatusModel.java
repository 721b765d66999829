/*
 * Read-only accessors for the user's status, points and their expirations, and the Tr account
 * fields. getTrEnabled and isTrEnabled are separate methods that every implementation must
 * provide.
 */
package com.melvaren.one.reward.models;

/**
 * The user's current status.
 */
public interface IStatusModel {
    boolean getTrEnabled();

    boolean isTotalRewardsAccountAttached();

    long getLastStatusChangeTime();

    long getStatusExpiration();

    int getStatusId();

    int getStatusIdPostExpiration();

    long getStatusPoints();

    long getStatusPointsExpiration();

    long getStatusPointsInCurrentYear();

    long getStatusPointsUntilStatusUp();

    String getTrAccountId();

    String getTrNumber();

    boolean isTrEnabled();
}
