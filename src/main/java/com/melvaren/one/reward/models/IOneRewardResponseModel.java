/*
 * Read-only accessors over one parsed response. getRawData keeps the unparsed text, and
 * getPromotionsModel adds the combined values of active promotions to the list that getPromotions
 * returns.
 */
package com.melvaren.one.reward.models;

import java.util.List;

/**
 * All data parsed from a One Reward API response.
 */
public interface IOneRewardResponseModel {
    List<IPromotionModel> getPromotions();

    String getApiVersion();

    IAppRewardsModel getAppRewards();

    IOneRewardConfigModel getConfig();

    IExchangeRateModel getExchangeRate();

    long getExpiration();

    IPromotionsModel getPromotionsModel();

    String getRawData();

    IStatusModel getStatus();

    IStatusChangeModel getStatusChangeEvent();

    long getTimestamp();

    int getUnreadMessageCount();

    boolean isMessagesEnabled();

    boolean isObsoleteApi();
}
