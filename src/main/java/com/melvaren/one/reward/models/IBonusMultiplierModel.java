package com.melvaren.one.reward.models;

import java.util.ArrayList;

/**
 * Price-point rates and a bonus multiplier that turn a price into points or credits.
 */
public interface IBonusMultiplierModel {
    ArrayList<IPricePointModel> getRates();

    Float getBaseRateForPrice(float price);

    float getBonusMultiplier();

    int getValueForPrice(float price);
}
