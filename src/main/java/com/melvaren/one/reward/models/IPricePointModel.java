package com.melvaren.one.reward.models;

/**
 * A price range (bounds inclusive, compared in cents) with its base rate.
 */
public interface IPricePointModel {
    float getBaseRate();

    float getLowerBound();

    float getUpperBound();

    boolean isPriceInBound(float price);
}
