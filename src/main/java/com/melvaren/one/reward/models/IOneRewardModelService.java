package com.melvaren.one.reward.models;

/**
 * Shared state of the models built from one response: API version flag, config and clock offset.
 */
public interface IOneRewardModelService {
    long getCurrentTime();

    long getClientServerTimeDifference();

    long getCurrentTimestampOnServer();

    IOneRewardConfigModel getConfig();

    boolean isObsoleteApi();

    void log(String message, String tag);
}
