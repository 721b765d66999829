package com.melvaren.one.reward.models;

import java.util.List;

/**
 * The promotion list, with the combined values of the active promotions.
 */
public interface IPromotionsModel {
    boolean isStatusBoostActive();

    int getStatusBoostPromotionsFactor();

    float getMultiplyStatusPointsPromotionsMultiplier();

    float getMultiplyRewardCreditsPromotionsMultiplier();

    List<IPromotionModel> getPromotions();
}
