package com.melvaren.one.reward.models;

/**
 * One status level of the config.
 */
public interface IStatusBracketModel {
    long getMinPoints();

    int getStatusId();

    String getStatusLabel();
}
